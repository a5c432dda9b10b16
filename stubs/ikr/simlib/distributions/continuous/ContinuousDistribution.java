/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.distributions.continuous;

import ikr.simlib.distributions.Distribution;
import ikr.simlib.random.RandomNumberGenerator;

public abstract class ContinuousDistribution extends Distribution {

	protected ContinuousDistribution(RandomNumberGenerator rng) {
		super(rng);
	}

	public abstract double next();
}
