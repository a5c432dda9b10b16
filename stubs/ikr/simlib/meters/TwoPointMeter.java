/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.meters;

import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.ports.Port;
import ikr.simlib.ports.PortMonitor;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Evaluates the time each message takes from passing the "from" port to passing the "to" port.
 */
public abstract class TwoPointMeter {

	private final Map<Message, PointInTime> passedFrom = new IdentityHashMap<Message, PointInTime>();

	public void attachFromPort(Port port) {
		port.addPortMonitor(new HandOverMonitor() {
			@Override
			public void monitorGetMessage(Message m, Port p) {
				passedFrom.put(m, Calendar.getInstance().getSystemTime());
			}
		});
	}

	public void attachToPort(Port port) {
		port.addPortMonitor(new HandOverMonitor() {
			@Override
			public void monitorGetMessage(Message m, Port p) {
				PointInTime from = passedFrom.remove(m);
				if (from != null) {
					evaluate(m, new Duration(from, Calendar.getInstance().getSystemTime()));
				}
			}
		});
	}

	protected abstract void evaluate(Message msg, Duration duration);

	private abstract static class HandOverMonitor implements PortMonitor {
		@Override
		public void monitorMessageIndication(Message m, Port p) {
		}

		@Override
		public void monitorIsMessageAvailable(boolean isOrNot, Port p) {
		}
	}
}
