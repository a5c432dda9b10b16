/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.entities.phases;

import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;

/**
 * Serves one message at a time, for its length times the duration per unit; when done it takes the
 * next one from upstream.
 */
public class UnitPhase extends Phase {

	private final Duration durationPerUnit;
	private boolean busy = false;

	public UnitPhase(Duration durationPerUnit, SimNode ownNode) {
		super(ownNode);
		this.durationPerUnit = durationPerUnit;
	}

	@Override
	protected void handleMessageIndication() {
		if (!busy) {
			serveNext();
		}
	}

	private void serveNext() {
		final Message msg = inputPort.getMessage();
		if (msg == null) {
			return;
		}
		busy = true;
		Calendar.getInstance().postEvent(() -> {
			busy = false;
			outputPort.sendMessage(msg);
			if (!busy) {
				serveNext();
			}
		}, null, Calendar.getInstance().getSystemTime().plus(durationPerUnit.multiplyBy(msg.getLength())));
	}
}
