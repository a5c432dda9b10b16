/*
 * Samples a socket's congestion window and slow-start threshold every millisecond of simulated
 * time and writes each as a "seconds;value" line to its own file. The constructor schedules the
 * first sample at the start time; each sample schedules the next until the stop time has been
 * reached, then closes both writers. setSocket must be called before the start time, since a
 * sample with no socket writes nothing and schedules nothing further. Either file may be null to
 * skip that value.
 */
package ikr.protocolsupport.logging;

import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.events.time.TimeUnits;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

/**
 * Logs values of cwnd and ssthresh to files. Opens
 * gzipped files when they end with .gz
 */
@Deprecated
public class CwndLogger {

	private static final Duration SAMPLING_INTERVAL = Duration.fromSeconds(0.001);

	private ConnectableL4Socket socket;
	private PrintWriter cwndWriter;
	private PrintWriter ssthreshWriter;
	private PointInTime stopTime;

	public CwndLogger(PointInTime startTime, PointInTime stopPointInTime, File cwndFile, File ssthreshFile) {
		stopTime = stopPointInTime;
		Calendar.getInstance().postEvent(new CalendarCallback() {
			@Override
			public void execute() {
				logCwnd();
			}
		}, new CalendarCallback() {
			@Override
			public void execute() {
				closeWriters();
			}
		}, startTime);
		if (cwndFile != null)
			cwndWriter = openFile(cwndFile);
		if (ssthreshFile != null)
			ssthreshWriter = openFile(ssthreshFile);
	}

	/**
	 * A name ending in .gz gets a gzip layer beneath the buffer, so that file is only complete
	 * once closeWriters runs; a failure to open becomes an unchecked RuntimeException.
	 */
	private static PrintWriter openFile(File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			if (file.getName().endsWith(".gz")) {
				out = new GZIPOutputStream(out);
			}
			out = new BufferedOutputStream(out);
			return new PrintWriter(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void logCwnd() {
		if (socket != null) {
			//get data from ConnectableL4Socket
			int[] dat = getDataQemu(socket);
			int cwnd = dat[0];
			int ssthresh = dat[1];
			PointInTime time = Calendar.getInstance().getSystemTime();
			if (cwndWriter != null)
				cwndWriter.println(time.toString(TimeUnits.s, 6) + ";" + cwnd);
			if (ssthreshWriter != null)
				ssthreshWriter.println(time.toString(TimeUnits.s, 6) + ";" + ssthresh);

			// Example with start 0 s and stop 0.0025 s: samples fall at 0, 0.001, 0.002 and 0.003
			// s; the one at 0.003 s is not before the stop, so it is written and then the writers
			// close.
			if (time.isBefore(stopTime))
				Calendar.getInstance().postEvent(new CalendarCallback() {
					@Override
					public void execute() {
						logCwnd();
					}
				}, new CalendarCallback() {
					@Override
					public void execute() {
						closeWriters();
					}
				}, time.plus(SAMPLING_INTERVAL));
			else
				closeWriters();
		}
	}

	static int[] getDataQemu(ConnectableL4Socket sock) {
		ByteBuffer retval = sock.getSockOpt(6, 11, 104);
		//TODO check correctness
		// byte offsets of cwnd and ssthresh in the returned buffer
		int posCwnd = 80;
		int posSSThresh = 76;
		return new int[] { retval.getInt(posCwnd), retval.getInt(posSSThresh) };
	}

	public void setSocket(ConnectableL4Socket socket) {
		this.socket = socket;
	}

	private void closeWriters() {
		if (cwndWriter != null)
			cwndWriter.close();
		if (ssthreshWriter != null)
			ssthreshWriter.close();
	}
}
