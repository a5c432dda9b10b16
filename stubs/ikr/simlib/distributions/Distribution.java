/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.distributions;

import ikr.simlib.random.RandomNumberGenerator;

/**
 * A distribution drawing from a random number generator. Distributions that are named in
 * parameters are created with (SimNode, Parameters, RandomNumberGenerator) and read their own
 * parameters below their node.
 */
public abstract class Distribution {

	protected final RandomNumberGenerator rng;

	protected Distribution(RandomNumberGenerator rng) {
		this.rng = rng;
	}

	public static RandomNumberGenerator getDefaultRNG() {
		return RandomNumberGenerator.getSystemRNG();
	}
}
