/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.algorithms.queuingDisciplines;

import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;

/** FIFO without a limit; its size is reported as -1. */
public class UnboundedFIFOQDisc extends QueuingDiscipline {

	public UnboundedFIFOQDisc(SimNode ownNode) {
		super(ownNode);
	}

	@Override
	public boolean wouldStore(Message msg) {
		return true;
	}
}
