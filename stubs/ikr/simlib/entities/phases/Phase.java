/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.entities.phases;

import ikr.simlib.entities.Entity;
import ikr.simlib.model.SimNode;
import ikr.simlib.messages.Message;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.SynchronousOutputPort;

/**
 * Serves messages between the ports "input" and "output": a phase takes a message when it is
 * indicated and it can serve it, and sends it on when its service time has passed.
 */
public abstract class Phase extends Entity {

	protected final InputPort inputPort = new InputPort(this) {
		@Override
		protected void handleMessageIndication(Message msg) {
			Phase.this.handleMessageIndication();
		}
	};

	protected final SynchronousOutputPort outputPort = new SynchronousOutputPort(this);

	protected Phase(SimNode ownNode) {
		super(ownNode);
	}

	protected abstract void handleMessageIndication();
}
