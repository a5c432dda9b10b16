/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.statistics;

import ikr.simlib.model.SimNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the statistics. Each one registers under the full name of its node, so a caller can
 * read the results of a run with get("Full.Node.Name").
 */
public abstract class Statistic {

	private static final Map<String, Statistic> REGISTRY = new HashMap<String, Statistic>();

	protected final SimNode simNode;

	protected Statistic(SimNode ownNode) {
		this.simNode = ownNode;
		REGISTRY.put(ownNode.getFullName(), this);
	}

	public static Statistic get(String fullName) {
		return REGISTRY.get(fullName);
	}

	/** Called when a new simulation is set up. */
	public static void clearRegistry() {
		REGISTRY.clear();
	}
}
