/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.entities.generators;

import ikr.simlib.entities.Entity;
import ikr.simlib.events.EventToken;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.output.OutputPort;
import ikr.simlib.ports.output.SynchronousOutputPort;

/**
 * Sends messages on its port "output" once activated: at each event it sends createMessage() and
 * then posts the next event at getNextEventTime(now).
 */
public abstract class Generator extends Entity {

	protected boolean activated = false;
	protected EventToken currentEventToken;
	protected final SynchronousOutputPort outputPort = new SynchronousOutputPort(this);

	public Generator(SimNode ownNode) {
		super(ownNode);
	}

	protected abstract Message createMessage();

	protected abstract PointInTime getNextEventTime(PointInTime currentTime);

	/** Posts the first event; does nothing when already active. */
	public void activate() {
		if (!activated) {
			activated = true;
			scheduleAt(getNextEventTime(Calendar.getInstance().getSystemTime()));
		}
	}

	protected void handleProcessEvent() {
		outputPort.sendMessage(createMessage());
		scheduleAt(getNextEventTime(Calendar.getInstance().getSystemTime()));
	}

	private void scheduleAt(PointInTime time) {
		currentEventToken = Calendar.getInstance().postEvent(() -> handleProcessEvent(), null, time);
	}

	public OutputPort getOutput() {
		return outputPort;
	}
}
