/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.algorithms.queuingDisciplines;

import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

/**
 * FIFO that never drops. Its byte limit and its message limit (parameter MaxNumberOfMessages, -1
 * when not set) only tell how much buffer the queue is expected to need.
 */
public class NoDropBoundedFIFOQDisc extends BoundedFIFOQDisc {

	private final int maxNumberOfMessages;

	public NoDropBoundedFIFOQDisc(SimNode ownNode, Parameters pars, int maxSizeInUnits) {
		super(ownNode, maxSizeInUnits);
		this.maxNumberOfMessages = pars.getOrUseDefault(ownNode, "MaxNumberOfMessages", "-1").asInteger();
	}

	public static NoDropBoundedFIFOQDisc createInstance(SimNode ownNode, Parameters pars, Integer size) {
		return new NoDropBoundedFIFOQDisc(ownNode, pars, size);
	}

	@Override
	public boolean wouldStore(Message msg) {
		return true;
	}

	public int getMaxNumberOfMessages() {
		return maxNumberOfMessages;
	}
}
