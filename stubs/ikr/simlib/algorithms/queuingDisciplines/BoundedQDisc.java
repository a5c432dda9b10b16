/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.algorithms.queuingDisciplines;

import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;

/** Stores a message only while the queue then holds at most maxSizeInUnits units. */
public abstract class BoundedQDisc extends QueuingDiscipline {

	protected BoundedQDisc(SimNode ownNode, int maxSizeInUnits) {
		super(ownNode);
		this.maxSizeInUnits = maxSizeInUnits;
	}

	@Override
	public boolean wouldStore(Message msg) {
		return getCurrentNumberOfUnits() + msg.getLength() <= maxSizeInUnits;
	}
}
