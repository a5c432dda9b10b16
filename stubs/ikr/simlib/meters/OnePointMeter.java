/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.meters;

import ikr.simlib.messages.Message;
import ikr.simlib.ports.Port;
import ikr.simlib.ports.PortMonitor;

/** Evaluates every message handed over through the ports it is attached to. */
public abstract class OnePointMeter {

	private final PortMonitor monitor = new PortMonitor() {
		@Override
		public void monitorMessageIndication(Message m, Port p) {
		}

		@Override
		public void monitorGetMessage(Message m, Port p) {
			evaluateMessage(m, p);
		}

		@Override
		public void monitorIsMessageAvailable(boolean isOrNot, Port p) {
		}
	};

	public void attach(Port port) {
		port.addPortMonitor(monitor);
	}

	protected abstract void evaluateMessage(Message msg, Port port);
}
