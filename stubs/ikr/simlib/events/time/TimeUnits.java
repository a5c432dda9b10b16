/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.events.time;

public enum TimeUnits {
	s(Duration.TICKS_PER_SECOND);

	final double ticksPerUnit;

	TimeUnits(double ticksPerUnit) {
		this.ticksPerUnit = ticksPerUnit;
	}
}
