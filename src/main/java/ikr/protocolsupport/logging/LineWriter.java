/*
 * Writes lines of the form "seconds;value" to a plain or gzipped file, stamping each with the
 * current simulation time. write can suppress a value equal to the previous one; when the
 * simulation stops, the last value is written once more with the time of the last write call and
 * the file is closed, which marks where an unchanged run ended.
 */
package ikr.protocolsupport.logging;

import ikr.simlib.control.simulationcontrol.callbacks.SimulationControlManager;
import ikr.simlib.control.simulationcontrol.callbacks.StopSimulationCallbackI;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.events.time.TimeUnits;
import ikr.simlib.exceptions.SimulationException;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

public class LineWriter implements Closeable {

	private final PrintWriter writer;
	private boolean removeDuplicates;
	private boolean flush;
	private String lastValue;
	private PointInTime timeOfLastValue;

	public LineWriter(String filename) {
		this(filename, false, false);
	}

	private String delimiter = ";";

	public LineWriter(String filename, boolean removeDuplicates, boolean autoFlush) {
		this(filename, removeDuplicates, null, autoFlush);
	}

	/**
	 * The delimiter is set after delegating, but the stop callback reads the field only when it
	 * runs, so it uses the new delimiter too.
	 */
	public LineWriter(String filename, String delimiter, boolean removeDuplicates) {
		this(filename, removeDuplicates, null);
		this.delimiter = delimiter;
	}

	public LineWriter(String filename, boolean removeDuplicates, String header) {
		this(filename, removeDuplicates, header, false);
	}

	public LineWriter(String filename, boolean removeDuplicates, String header, boolean flushEveryLine) {
		this.removeDuplicates = removeDuplicates;
		lastValue = null;
		writer = openFile(filename);

		SimulationControlManager.getInstance().registerStopSimulationCallback(new StopSimulationCallbackI() {
			public void handleStopSimulation() {
				try {
					if (timeOfLastValue != null) {
						writer.write(timeOfLastValue.toString(TimeUnits.s, 6) + delimiter + lastValue + "\n");
					}
					close();
				} catch (IOException e) {
					throw new SimulationException(e);
				}
			}
		});

		flush = flushEveryLine;

		if (header != null) {
			writer.println(header);
			writer.flush();
		}

		// Closing on JVM exit gets buffered lines to the file even if the stop callback never
		// runs; closing an already closed PrintWriter has no effect.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				writer.close();
			}
		});

	}

	public void write(String value) {
		PointInTime now = Calendar.getInstance().getSystemTime();
		// The time is updated even when the value is suppressed below, so the stop callback can
		// stamp the end of a repeated run.
		timeOfLastValue = now;
		if (lastValue == null || !lastValue.equals(value) || !removeDuplicates) {
			lastValue = value;
			writer.write(now.toString(TimeUnits.s, 6) + delimiter + value + "\n");
			if (flush) {
				writer.flush();
			}
		}
	}

	/**
	 * Uses the given time instead of the clock and bypasses duplicate removal and the lastValue
	 * state entirely.
	 */
	public void writeHistory(PointInTime date, String value) {
		writer.write(date.toString(TimeUnits.s, 6) + delimiter + value + "\n");
		if (flush) {
			writer.flush();
		}
	}
	
	private static PrintWriter openFile(String file) {
		try {
			if (file.endsWith(".gz")) {
				return new PrintWriter(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))));
			} else {
				return new PrintWriter(new BufferedWriter(new FileWriter(file)));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void writeHeader(String header) {
		if (header != null) {
			writer.write(header + "\n");
			writer.flush();
		}
	}

	public String getDelimiter() {
		return delimiter;
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}

	public boolean getRemoveDuplicates() {
		return removeDuplicates;
	}

	public void setRemoveDuplicates(boolean removeDuplicateValues) {
		removeDuplicates = removeDuplicateValues;
	}

	public boolean getFlush() {
		return flush;
	}

	public void setFlush(boolean flushEveryLine) {
		flush = flushEveryLine;
	}

}
