/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.entities.phases;

import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;

/** Delays every message on its own, any number at once. */
public abstract class InfiniteServer extends Phase {

	protected InfiniteServer(SimNode ownNode) {
		super(ownNode);
	}

	protected abstract Duration nextDelay();

	@Override
	protected void handleMessageIndication() {
		final Message msg = inputPort.getMessage();
		if (msg != null) {
			Calendar.getInstance().postEvent(() -> outputPort.sendMessage(msg), null,
					Calendar.getInstance().getSystemTime().plus(nextDelay()));
		}
	}
}
