/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.random;

public class IndependentRNGFactory {

	/** A stream seeded from the name: the same name gives the same stream. */
	public static RandomNumberGenerator getNewRNG(String name) {
		return new RandomNumberGenerator(name.hashCode());
	}
}
