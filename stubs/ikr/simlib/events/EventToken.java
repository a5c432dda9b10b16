/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.events;

import ikr.simlib.events.time.PointInTime;

/**
 * An event posted to the calendar. It is pending until it fires or is cancelled; an event that
 * never fires (cancelled, or still pending when the simulation ends) runs its ifNeverRun callback
 * instead, if it has one.
 */
public class EventToken implements Comparable<EventToken> {

	private final CalendarCallback run;
	private final CalendarCallback ifNeverRun;
	private final PointInTime time;
	private final long sequence;
	private boolean pending = true;

	public EventToken(CalendarCallback run, CalendarCallback ifNeverRun, PointInTime time, long sequence) {
		this.run = run;
		this.ifNeverRun = ifNeverRun;
		this.time = time;
		this.sequence = sequence;
	}

	public boolean isPending() {
		return pending;
	}

	public void cancel() {
		if (pending) {
			pending = false;
			if (ifNeverRun != null) {
				ifNeverRun.execute();
			}
		}
	}

	public PointInTime getTime() {
		return time;
	}

	/** Runs the event, unless it was cancelled. */
	public void fire() {
		if (pending) {
			pending = false;
			run.execute();
		}
	}

	/** By time; events at equal times in the order they were posted. */
	@Override
	public int compareTo(EventToken other) {
		int byTime = time.compareTo(other.time);
		return byTime != 0 ? byTime : Long.compare(sequence, other.sequence);
	}
}
