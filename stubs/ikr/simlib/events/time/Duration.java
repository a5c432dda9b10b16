/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.events.time;

/**
 * A span of simulated time, kept as a whole number of picoseconds; conversions round to the
 * nearest picosecond.
 */
public final class Duration {

	public static final Duration ZERO = new Duration(0);

	static final double TICKS_PER_SECOND = 1e12;

	final long ticks;

	Duration(long ticks) {
		this.ticks = ticks;
	}

	/** The time from "from" to "to"; negative when "to" lies before "from". */
	public Duration(PointInTime from, PointInTime to) {
		this(to.ticks - from.ticks);
	}

	public static Duration fromSeconds(double seconds) {
		return new Duration(Math.round(seconds * TICKS_PER_SECOND));
	}

	public Duration plus(Duration other) {
		return new Duration(ticks + other.ticks);
	}

	public Duration negated() {
		return new Duration(-ticks);
	}

	public Duration multiplyBy(double factor) {
		return new Duration(Math.round(ticks * factor));
	}

	public double ratio(Duration other) {
		return (double) ticks / other.ticks;
	}

	public double toSeconds() {
		return ticks / TICKS_PER_SECOND;
	}

	public double toNanoSeconds() {
		return ticks / 1e3;
	}

	public boolean isGreaterThan(Duration other) {
		return ticks > other.ticks;
	}

	public boolean isLessThan(Duration other) {
		return ticks < other.ticks;
	}

	public boolean isGreaterThanOrEqualTo(Duration other) {
		return ticks >= other.ticks;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Duration && ((Duration) other).ticks == ticks;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(ticks);
	}

	/** In seconds, e.g. "0.001". */
	@Override
	public String toString() {
		return Double.toString(toSeconds());
	}
}
