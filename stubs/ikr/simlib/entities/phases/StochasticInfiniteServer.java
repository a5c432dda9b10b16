/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.entities.phases;

import ikr.simlib.distributions.continuous.ContinuousDistribution;
import ikr.simlib.events.time.Duration;
import ikr.simlib.model.SimNode;

/** Delays every message by a duration drawn, in seconds, from a distribution. */
public class StochasticInfiniteServer extends InfiniteServer {

	private final ContinuousDistribution delayInSeconds;

	public StochasticInfiniteServer(ContinuousDistribution delayInSeconds, SimNode ownNode) {
		super(ownNode);
		this.delayInSeconds = delayInSeconds;
	}

	@Override
	protected Duration nextDelay() {
		return Duration.fromSeconds(delayInSeconds.next());
	}
}
