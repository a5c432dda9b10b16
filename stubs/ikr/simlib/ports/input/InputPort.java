/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.ports.input;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.ports.Port;

/**
 * Receives indications from the connected output port and takes messages from it. Entities
 * override handleMessageIndication.
 */
public class InputPort extends Port {

	public InputPort(Entity entity) {
		this(entity, "input");
	}

	public InputPort(Entity entity, String name) {
		super(entity, name);
	}

	@Override
	public void messageIndication(Message msg) {
		notifyIndication(msg);
		handleMessageIndication(msg);
	}

	protected void handleMessageIndication(Message msg) {
	}

	/** Takes the message from the connected output port; null if it has none. */
	@Override
	public Message getMessage() {
		return notifyHandOver(peer == null ? null : peer.getMessage());
	}
}
