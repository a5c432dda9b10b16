/*
 * Polls a traced node's status at a fixed simulated interval and writes it through a LineWriter.
 * The constructor schedules the first poll one interval after the start time, not at it; each poll
 * logs and then schedules the next while the clock is before the stop time. The writer is not
 * closed here; the LineWriter's own stop callback closes it. The shorter constructors poll from
 * zero with PointInTime.MAX as the stop.
 */
package ikr.protocolsupport.logging;

import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;

public class PollingLogger {

	private Tracable node;
	private LineWriter writer;
	private String keyword;
	private PointInTime stopTime;
	private Duration samplingInterval;

	public PollingLogger(PointInTime startPointInTime, PointInTime stopPointInTime, Tracable node, String filename,
			Duration interval, boolean removeDuplicates, boolean autoflush, String keyword) {
		this.node = node;
		writer = new LineWriter(filename, removeDuplicates, node.getHeader(), autoflush);
		this.keyword = keyword;
		stopTime = stopPointInTime;
		samplingInterval = interval;
		CalendarCallback cb = new CalendarCallback() {
			public void execute() {
				handleProcessEvent();
			}
		};
		Calendar.getInstance().postEvent(cb, null, startPointInTime.plus(samplingInterval));
	}

	public PollingLogger(Tracable node, String filename, Duration interval, boolean removeDuplicates, boolean autoflush) {
		this(PointInTime.ZERO, PointInTime.MAX, node, filename, interval, removeDuplicates, autoflush, null);
	}

	public PollingLogger(Tracable node, String filename, Duration interval, boolean removeDuplicates, boolean autoflush,
			String keyword) {
		this(PointInTime.ZERO, PointInTime.MAX, node, filename, interval, removeDuplicates, autoflush, keyword);
	}

	private void log() {
		if (writer != null) {
			if (keyword != null) {
				writer.write(node.getStatus(keyword));
			} else {
				writer.write(node.getStatus());
			}
		}
	}

	private void handleProcessEvent() {
		log();
		// Example with start 0, interval 1 s and stop 2.5 s: polls happen at 1, 2 and 3 s, and the
		// one at 3 s schedules nothing further.
		if (Calendar.getInstance().getSystemTime().compareTo(PointInTime.ZERO) == 0
				|| Calendar.getInstance().getSystemTime().isBefore(stopTime)) {
			CalendarCallback cb = new CalendarCallback() {
				public void execute() {
					handleProcessEvent();
				}
			};

			Calendar.getInstance().postEvent(cb, null, Calendar.getInstance().getSystemTime().plus(samplingInterval));
		}
	}
}
