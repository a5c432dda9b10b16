/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.events.time;

import java.util.Locale;

/**
 * An instant of simulated time, in picoseconds since the start of the simulation.
 */
public final class PointInTime implements Comparable<PointInTime> {

	public static final PointInTime ZERO = new PointInTime(0);

	public static final PointInTime MAX = new PointInTime(Long.MAX_VALUE);

	final long ticks;

	PointInTime(long ticks) {
		this.ticks = ticks;
	}

	public static PointInTime fromSeconds(double seconds) {
		return new PointInTime(Math.round(seconds * Duration.TICKS_PER_SECOND));
	}

	/** Stays at MAX instead of overflowing. */
	public PointInTime plus(Duration duration) {
		long sum = ticks + duration.ticks;
		if (duration.ticks > 0 && sum < ticks) {
			return MAX;
		}
		return new PointInTime(sum);
	}

	public boolean isBefore(PointInTime other) {
		return ticks < other.ticks;
	}

	public boolean isAfter(PointInTime other) {
		return ticks > other.ticks;
	}

	public boolean isAfterOrEqual(PointInTime other) {
		return ticks >= other.ticks;
	}

	/** The later of this and other. */
	public PointInTime selectLatest(PointInTime other) {
		return isBefore(other) ? other : this;
	}

	@Override
	public int compareTo(PointInTime other) {
		return Long.compare(ticks, other.ticks);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PointInTime && ((PointInTime) other).ticks == ticks;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(ticks);
	}

	/** E.g. toString(TimeUnits.s, 6) gives "1.500000". */
	public String toString(TimeUnits unit, int digits) {
		return String.format(Locale.ROOT, "%." + digits + "f", ticks / unit.ticksPerUnit);
	}

	@Override
	public String toString() {
		return toString(TimeUnits.s, 6);
	}
}
