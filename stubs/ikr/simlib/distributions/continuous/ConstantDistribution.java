/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.distributions.continuous;

import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.random.RandomNumberGenerator;

/** Always the same value; from parameters it is "Value". */
public class ConstantDistribution extends ContinuousDistribution {

	private final double value;

	public ConstantDistribution(double value) {
		super(null);
		this.value = value;
	}

	public ConstantDistribution(SimNode ownNode, Parameters pars, RandomNumberGenerator rng) {
		this(pars.get(ownNode, "Value").asDouble());
	}

	@Override
	public double next() {
		return value;
	}
}
