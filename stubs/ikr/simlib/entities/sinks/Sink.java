/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.entities.sinks;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;

/** Takes every message indicated on its input and discards it. */
public class Sink extends Entity {

	private final InputPort input = new InputPort(this) {
		@Override
		protected void handleMessageIndication(Message msg) {
			getMessage();
		}
	};

	public Sink(SimNode ownNode) {
		super(ownNode);
	}

	public InputPort getInput() {
		return input;
	}
}
