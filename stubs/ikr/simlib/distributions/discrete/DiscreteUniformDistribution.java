/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.distributions.discrete;

import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.random.RandomNumberGenerator;

/** Whole numbers from "Min" to "Max", both included, each equally likely. */
public class DiscreteUniformDistribution extends DiscreteDistribution {

	private final long min;
	private final long max;

	public DiscreteUniformDistribution(SimNode ownNode, Parameters pars, RandomNumberGenerator rng) {
		super(rng);
		this.min = pars.get(ownNode, "Min").asLong();
		this.max = pars.get(ownNode, "Max").asLong();
	}

	@Override
	public long next() {
		return min + (long) Math.floor(rng.next() * (max - min + 1));
	}
}
