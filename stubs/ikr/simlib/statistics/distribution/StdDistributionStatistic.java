/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.statistics.distribution;

import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.Statistic;

/**
 * A histogram of weighted samples over equal bins from lowerLimit to upperLimit; samples outside
 * fall into the first or last bin.
 */
public class StdDistributionStatistic extends Statistic {

	private final double lowerLimit;
	private final double upperLimit;
	private final double[] binWeights;

	public StdDistributionStatistic(int numberOfBins, double lowerLimit, double upperLimit, SimNode ownNode) {
		super(ownNode);
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		this.binWeights = new double[numberOfBins];
	}

	public void update(double sample, double weight) {
		int bin = (int) Math.floor((sample - lowerLimit) / (upperLimit - lowerLimit) * binWeights.length);
		binWeights[Math.max(0, Math.min(binWeights.length - 1, bin))] += weight;
	}

	public double getBinWeight(int bin) {
		return binWeights[bin];
	}
}
