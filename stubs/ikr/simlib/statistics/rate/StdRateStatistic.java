/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.statistics.rate;

import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.Statistic;

/** The amounts counted since the statistic was created, and their rate per second. */
public class StdRateStatistic extends Statistic implements RateStatistic {

	private final PointInTime start = Calendar.getInstance().getSystemTime();
	private double sum = 0;

	public StdRateStatistic(SimNode ownNode) {
		super(ownNode);
	}

	@Override
	public void update(double amount) {
		sum += amount;
	}

	public double getSum() {
		return sum;
	}

	/** The sum divided by the seconds from creation to now. */
	public double getRate() {
		return sum / new Duration(start, Calendar.getInstance().getSystemTime()).toSeconds();
	}
}
