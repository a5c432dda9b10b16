/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.algorithms.queuingDisciplines;

import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

/** Drop-tail FIFO with a capacity in bytes. */
public class BoundedFIFOQDisc extends BoundedQDisc {

	public BoundedFIFOQDisc(SimNode ownNode, int maxSizeInUnits) {
		super(ownNode, maxSizeInUnits);
	}

	/** The capacity is the parameter MaxSizeInUnits. */
	public BoundedFIFOQDisc(SimNode ownNode, Parameters pars) {
		this(ownNode, pars.get(ownNode, "MaxSizeInUnits").asInteger());
	}

	public static BoundedFIFOQDisc createInstance(SimNode ownNode, Parameters pars) {
		return new BoundedFIFOQDisc(ownNode, pars);
	}

	public static BoundedFIFOQDisc createInstance(SimNode ownNode, Parameters pars, Integer size) {
		return new BoundedFIFOQDisc(ownNode, size);
	}
}
