/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.statistics.probability;

import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.Statistic;

import java.util.LinkedHashMap;
import java.util.Map;

/** The weighted share of samples that were events, plus result tags (remarks on the result). */
public class StdProbabilityStatistic extends Statistic implements ProbabilityStatistic {

	private double eventWeight = 0;
	private double totalWeight = 0;
	private final Map<String, String> resultTags = new LinkedHashMap<String, String>();

	public StdProbabilityStatistic(SimNode ownNode) {
		super(ownNode);
	}

	@Override
	public void update(double weight, boolean event) {
		totalWeight += weight;
		if (event) {
			eventWeight += weight;
		}
	}

	/** NaN before the first sample. */
	public double getProbability() {
		return eventWeight / totalWeight;
	}

	public void addResultTag(String name, String value) {
		resultTags.put(name, value);
	}

	public Map<String, String> getResultTags() {
		return resultTags;
	}
}
