/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.statistics;

public interface UnweightedSampleCollector<T> {

	void update(T value);

}
