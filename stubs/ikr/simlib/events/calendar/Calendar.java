/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.events.calendar;

import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.EventToken;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.exceptions.SimulationException;

import java.util.PriorityQueue;

/**
 * The event calendar of the running simulation. Events at equal times run in the order they were
 * posted. All events at one instant see the same PointInTime object as system time.
 */
public class Calendar {

	private static Calendar instance = new Calendar();

	private final PriorityQueue<EventToken> events = new PriorityQueue<EventToken>();
	private long postedEvents = 0;
	private PointInTime now = PointInTime.ZERO;

	public static Calendar getInstance() {
		return instance;
	}

	/** A new, empty calendar at time zero; called when a new simulation is set up. */
	public static void reset() {
		instance = new Calendar();
	}

	public PointInTime getSystemTime() {
		return now;
	}

	public EventToken postEvent(CalendarCallback run, CalendarCallback ifNeverRun, PointInTime time) {
		if (time.isBefore(now)) {
			throw new SimulationException("Event posted for " + time + ", which is before the current time " + now);
		}
		EventToken token = new EventToken(run, ifNeverRun, time, postedEvents++);
		events.add(token);
		return token;
	}

	/** Runs every event up to and including stopTime, then sets the time to stopTime. */
	public void runUntil(PointInTime stopTime) {
		while (!events.isEmpty() && !events.peek().getTime().isAfter(stopTime)) {
			EventToken next = events.poll();
			if (next.isPending()) {
				if (next.getTime().compareTo(now) != 0) {
					now = next.getTime();
				}
				next.fire();
			}
		}
		if (stopTime.isAfter(now) && !stopTime.equals(PointInTime.MAX)) {
			now = stopTime;
		}
	}

	/** Ends every event that is still pending, so its ifNeverRun callback runs. */
	public void cancelPendingEvents() {
		while (!events.isEmpty()) {
			events.poll().cancel();
		}
	}
}
