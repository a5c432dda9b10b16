/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.entities.phases;

import ikr.simlib.events.time.Duration;
import ikr.simlib.model.SimNode;

/** Delays every message by the same duration. */
public class DInfiniteServer extends InfiniteServer {

	private final Duration delay;

	public DInfiniteServer(Duration delay, SimNode ownNode) {
		super(ownNode);
		this.delay = delay;
	}

	@Override
	protected Duration nextDelay() {
		return delay;
	}
}
