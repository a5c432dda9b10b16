/*
 * Checks that the logging classes write timestamped, semicolon-separated lines (or gzip-compressed
 * lines) into a JUnit temporary directory while a simulation runs. Each test gets a fresh
 * Simulation from newSimulation. Actions are posted on the calendar with at, and nothing happens
 * until sim.run reaches their times. After the run the files are read back with Models.lines or
 * gunzip and compared line by line. Timestamps in the expected lines carry six decimals.
 */
package ikr.protocolsupport.logging;

import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.Models;
import ikr.protocolsupport.Models.Source;
import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.simlib.control.Simulation;
import ikr.simlib.entities.sinks.Sink;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.hoststack.StandInStack;

class LoggingTest {

	@TempDir
	Path dir;

	private Simulation sim;

	@BeforeEach
	void newSimulation() {
		sim = new Simulation();
	}

	/**
	 * Reads the whole decompressed file into memory, decodes it with the platform default charset
	 * and splits it on newlines, so trailing empty lines are dropped.
	 */
	private static List<String> gunzip(Path file) throws IOException {
		try (InputStream in = new GZIPInputStream(new FileInputStream(file.toFile()))) {
			return Arrays.asList(new String(in.readAllBytes()).split("\n"));
		}
	}

	/**
	 * Only posts the action on the calendar singleton; it runs once sim.run reaches that time, so
	 * every call must come before run.
	 */
	private static void at(double seconds, Runnable action) {
		Calendar.getInstance().postEvent(action::run, null, PointInTime.fromSeconds(seconds));
	}

	/** Status "s" + calls / 3 without keyword, keyword + calls / 3 with one. */
	private static final class Counting implements Tracable {
		/**
		 * Both getStatus variants advance this one counter, and the integer division holds each
		 * digit for three calls: calls 0, 1 and 2 give 0, and call 3 gives 1.
		 */
		private int calls = 0;

		@Override
		public String getStatus() {
			return "s" + calls++ / 3;
		}

		@Override
		public String getStatus(String keyword) {
			return keyword + calls++ / 3;
		}

		@Override
		public String getHeader() {
			return "#time;value";
		}

		@Override
		public String getName() {
			return "counting";
		}
	}

	@Test
	void lineWriterWritesTimedLinesPlainOrGzippedAndTheLastValueAgainAtStop() throws Exception {
		Path plain = dir.resolve("plain.csv");
		Path gzipped = dir.resolve("values.csv.gz");
		// The first writer drops values equal to the previous one and starts with the given
		// header; the second separates with "|", writes no header, and its file is read back with
		// gunzip.
		LineWriter withoutDuplicates = new LineWriter(plain.toString(), true, "#header");
		LineWriter compressed = new LineWriter(gzipped.toString(), "|", false);
		// Stamped with the given time instead of calendar time, so it can be written before the
		// simulation starts.
		withoutDuplicates.writeHistory(PointInTime.fromSeconds(0.05), "history");
		for (double time : new double[] { 0.1, 0.2, 0.3, 0.4 }) {
			at(time, () -> {
				withoutDuplicates.write(time < 0.35 ? "same" : "other");
				compressed.write("v" + time);
			});
		}
		at(0.6, () -> withoutDuplicates.write("other"));
		sim.run(PointInTime.fromSeconds(1));
		// The writes at 0.2 and 0.3 repeat "same" and leave no line. The compressed writer keeps
		// every write and repeats its last line at stop with that write's time, 0.4, not the 1 s
		// end of the run.
		assertEquals(Arrays.asList("#header", "0.050000;history", "0.100000;same", "0.400000;other", "0.600000;other"), Models.lines(plain));
		assertEquals(Arrays.asList("0.100000|v0.1", "0.200000|v0.2", "0.300000|v0.3", "0.400000|v0.4", "0.400000|v0.4"), gunzip(gzipped));
	}

	@Test
	void loggingMeterWritesPerMessageAndPollingLoggerPerInterval() {
		SimNode root = new SimNode("M");
		Source source = new Source(root.createChildNode("Source"));
		Sink sink = new Sink(root.createChildNode("Sink"));
		source.output.connect(sink.getInput());
		Path meterFile = dir.resolve("meter.csv");
		Path pollingFile = dir.resolve("polling.csv");
		// Logs one line per message reaching the sink input; with keyword "k" it calls
		// getStatus("k"), and the header becomes "#time;k" instead of getHeader.
		new LoggingMeter(root.createChildNode("Meter"), meterFile.toString(), new Counting(), false, false, "k").attach(sink.getInput());
		// Polls its own Counting instance every 0.1 s, independent of the messages.
		new PollingLogger(PointInTime.ZERO, PointInTime.fromSeconds(0.35), new Counting(), pollingFile.toString(), Duration.fromSeconds(0.1), false, false, null);
		for (double time : new double[] { 0.1, 0.2, 0.3, 0.4 }) {
			at(time, () -> source.output.sendMessage(new Message(10)));
		}
		sim.run(PointInTime.fromSeconds(0.5));
		// Four arrivals give four lines and the last is repeated; the digit switches to 1 at the
		// fourth status call.
		assertEquals(Arrays.asList("#time;k", "0.100000;k0", "0.200000;k0", "0.300000;k0", "0.400000;k1", "0.400000;k1"), Models.lines(meterFile));
		assertEquals(Arrays.asList("#time;value", "0.100000;s0", "0.200000;s0", "0.300000;s0", "0.400000;s1", "0.400000;s1"), Models.lines(pollingFile));
	}

	@Test
	void cwndLoggerSamplesEveryMillisecondAndClosesItsFiles() throws Exception {
		StandInStack client = new StandInStack("10.0.0.1");
		// The server stack listens on port 80 with a no-op accept handler, so the client's
		// connection can be set up.
		new StandInStack("10.0.0.2").createListeningL4Socket(80, accepted -> {}, null, null, FiveTuple.TransportProtocol.TCP);
		ConnectableL4Socket socket = client.createClientL4Socket(InetAddress.getByName("10.0.0.2"), 80, FiveTuple.TransportProtocol.TCP);
		// On every wake-up, offers 10000-byte chunks until sendData returns 0 or less, keeping the
		// send side backlogged.
		socket.registerWakeupCallbackForSocketLifetime(() -> {
			while (socket.sendData(new byte[10000]) > 0) {
			}
		});
		Path cwnd = dir.resolve("cwnd.csv");
		Path ssthresh = dir.resolve("ssthresh.csv.gz");
		Path untilTheEnd = dir.resolve("end.csv.gz");
		// Both loggers watch the same socket; the second passes null for the ssthresh file, so it
		// writes only one file.
		new CwndLogger(PointInTime.fromSeconds(0.01), PointInTime.fromSeconds(0.02), cwnd.toFile(), ssthresh.toFile()).setSocket(socket);
		new CwndLogger(PointInTime.fromSeconds(0.01), PointInTime.fromSeconds(1), untilTheEnd.toFile(), null).setSocket(socket);
		sim.run(PointInTime.fromSeconds(0.1));
		List<String> cwndLines = Models.lines(cwnd);
		// Sampling every millisecond from 0.01 to 0.02 inclusive gives (0.02 - 0.01) / 0.001 + 1 =
		// 11 lines.
		assertEquals(11, cwndLines.size());
		assertEquals("0.010000;47", cwndLines.get(0));
		assertEquals("0.020000;47", cwndLines.get(10));
		// 2147483647 is Integer.MAX_VALUE.
		assertEquals("0.010000;2147483647", gunzip(ssthresh).get(0));
		assertEquals(11, gunzip(ssthresh).size());
		// 0.01 to 0.1 inclusive at 1 ms gives 91 lines; although this logger's end is 1 s, the
		// gzip file must be complete when the run stops at 0.1 s.
		assertEquals(91, gunzip(untilTheEnd).size());
	}
}
