/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.statistics.batchsum;

import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.Statistic;

/** The sum of the values. */
public class StdBatchSumStatistic extends Statistic implements BatchSumStatistic {

	private double sum = 0;

	public StdBatchSumStatistic(SimNode ownNode) {
		super(ownNode);
	}

	@Override
	public void update(double value) {
		sum += value;
	}

	public double getSum() {
		return sum;
	}
}
