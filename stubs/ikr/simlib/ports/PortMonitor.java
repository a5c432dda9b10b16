/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.ports;

import ikr.simlib.messages.Message;

/**
 * Watches a port: messages indicated on it and messages handed over through it.
 */
public interface PortMonitor {

	void monitorMessageIndication(Message m, Port p);

	void monitorGetMessage(Message m, Port p);

	void monitorIsMessageAvailable(boolean isOrNot, Port p);

}
