/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.ports.output;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;

/**
 * Offers each sent message to the connected input at once; a message the input does not take
 * during the indication is dropped.
 */
public class SynchronousOutputPort extends OutputPort {

	private Message current;

	public SynchronousOutputPort(Entity entity) {
		this(entity, "output");
	}

	public SynchronousOutputPort(Entity entity, String name) {
		super(entity, name);
	}

	public void sendMessage(Message msg) {
		current = msg;
		messageIndication(msg);
		current = null;
	}

	@Override
	protected Message provideMessage() {
		Message msg = current;
		current = null;
		return msg;
	}
}
