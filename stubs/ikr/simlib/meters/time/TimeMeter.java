/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.meters.time;

import ikr.simlib.events.time.Duration;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.TwoPointMeter;
import ikr.simlib.statistics.UnweightedSampleCollector;

/** Feeds each message's time between the two ports, in seconds, to a statistic. */
public class TimeMeter extends TwoPointMeter {

	private final UnweightedSampleCollector<Double> statistic;

	private TimeMeter(UnweightedSampleCollector<Double> statistic) {
		this.statistic = statistic;
	}

	public static TimeMeter createWithDoubleStatistic(UnweightedSampleCollector<Double> statistic) {
		return new TimeMeter(statistic);
	}

	@Override
	protected void evaluate(Message msg, Duration duration) {
		statistic.update(duration.toSeconds());
	}
}
