/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.random;

import java.util.Random;

/** Uniform random numbers in [0, 1) from a seeded stream. */
public class RandomNumberGenerator {

	private static final long SYSTEM_SEED = 1;

	private static RandomNumberGenerator systemRNG = new RandomNumberGenerator(SYSTEM_SEED);

	private final Random random;

	public RandomNumberGenerator(long seed) {
		this.random = new Random(seed);
	}

	public static RandomNumberGenerator getSystemRNG() {
		return systemRNG;
	}

	/** Restarts the system stream; called when a new simulation is set up. */
	public static void resetSystemRNG() {
		systemRNG = new RandomNumberGenerator(SYSTEM_SEED);
	}

	public double next() {
		return random.nextDouble();
	}
}
