/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.ports.output;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.ports.Port;

/**
 * Indicates messages to the connected input port and hands them over when it asks.
 */
public abstract class OutputPort extends Port {

	protected OutputPort(Entity entity, String name) {
		super(entity, name);
	}

	@Override
	public void messageIndication(Message msg) {
		notifyIndication(msg);
		if (peer != null) {
			peer.messageIndication(msg);
		}
	}

	@Override
	public Message getMessage() {
		return notifyHandOver(provideMessage());
	}

	/** The message to hand over now, or null. */
	protected abstract Message provideMessage();
}
