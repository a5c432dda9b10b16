/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.distributions.discrete;

import ikr.simlib.distributions.Distribution;
import ikr.simlib.random.RandomNumberGenerator;

public abstract class DiscreteDistribution extends Distribution {

	protected DiscreteDistribution(RandomNumberGenerator rng) {
		super(rng);
	}

	public abstract long next();
}
