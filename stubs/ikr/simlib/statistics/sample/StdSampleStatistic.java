/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.statistics.sample;

import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.Statistic;
import ikr.simlib.statistics.UnweightedSampleCollector;

/** Count and mean of the samples. */
public class StdSampleStatistic extends Statistic implements SampleStatistic, UnweightedSampleCollector<Double> {

	private long count = 0;
	private double sum = 0;

	public StdSampleStatistic(SimNode ownNode) {
		super(ownNode);
	}

	@Override
	public void update(double value) {
		count++;
		sum += value;
	}

	@Override
	public void update(Double value) {
		update(value.doubleValue());
	}

	public long getCount() {
		return count;
	}

	/** NaN before the first sample. */
	public double getMean() {
		return sum / count;
	}
}
