/*
 * Feeds Ethernet frames from a Source through a Sink input and checks what the meters attached to
 * that input record. sourceToSink builds a fresh simulation and path before each test and can be
 * called again mid-test to start over. send posts batches of frames on the calendar, and
 * trafficInPeriods lays out per-second traffic. Meters write through LineWriter files, read back
 * with Models.lines, and through statistics looked up by node path with Statistic.get. Rates in
 * the expected lines are in Mbit/s for the short-term meters and bit/s for RateMeterAndWriter.
 */
package ikr.protocolsupport.meters;

import static ikr.protocolsupport.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.Models;
import ikr.protocolsupport.Models.Source;
import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.simlib.control.Simulation;
import ikr.simlib.entities.sinks.Sink;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.statistics.Statistic;
import ikr.simlib.statistics.probability.StdProbabilityStatistic;
import ikr.simlib.statistics.sample.StdSampleStatistic;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetersTest {

	/**
	 * The classifier is given by class name as a parameter value, not as an object.
	 */
	private static final String BY_SOURCE_PORT = "ikr.protocolsupport.algorithms.messageclassificators.SrcTcpPortClassificator";

	@TempDir
	Path dir;

	private Simulation sim;
	private SimNode root;
	private Source source;
	private InputPort measured;

	@BeforeEach
	void sourceToSink() {
		sim = new Simulation();
		root = new SimNode("M");
		source = new Source(root.createChildNode("Source"));
		Sink sink = new Sink(root.createChildNode("Sink"));
		source.output.connect(sink.getInput());
		measured = sink.getInput();
	}

	private void send(double seconds, EthernetFrame... frames) {
		Calendar.getInstance().postEvent(() -> {
			for (EthernetFrame frame : frames) {
				source.output.sendMessage(frame);
			}
		}, null, PointInTime.fromSeconds(seconds));
	}

	private static EthernetFrame fromPort(int port) {
		// 1250 - 54 leaves room for the 14 + 20 + 20 header bytes, so every frame is 1250 bytes,
		// or 10000 bits.
		return tcpFrame("10.0.0.1", "10.0.0.2", port, 80, 1, 1, ACK, 1250 - 54);
	}

	/** Second 0: flow 5000 1 Mbit/s and flow 5001 3 Mbit/s; second 1 idle; second 2: flow 5000 0.1 Mbit/s; then single frames. */
	private void trafficInPeriods() {
		// 100 batches, 9 ms apart from 0.001 to 0.892 s: port 5000 gets 100 frames (1 Mbit) and
		// port 5001 gets 300 (3 Mbit) within the first second.
		for (int i = 0; i < 100; i++) {
			send(0.001 + i * 0.009, fromPort(5000), fromPort(5001), fromPort(5001), fromPort(5001));
		}
		// Ten frames between 2.1 and 2.55 s give 0.1 Mbit for port 5000.
		for (int i = 0; i < 10; i++) {
			send(2.1 + i * 0.05, fromPort(5000));
		}
		// Each single frame adds 0.01 Mbit in its second.
		send(3.5, fromPort(5000));
		send(4.2, fromPort(5001));
	}

	/**
	 * Creates a LineWriter for the named file in the temporary directory and hands it to the
	 * meter's setter.
	 */
	private Path writerFile(String name, java.util.function.Consumer<LineWriter> meter) {
		Path file = dir.resolve(name);
		meter.accept(new LineWriter(file.toString()));
		return file;
	}

	@Test
	void shortTermRateMeterWritesTheRatePerPeriodAndJainsFairnessOverTcpFlows() {
		ShortTermRateMeter meter = new ShortTermRateMeter(root.createChildNode("Short"), Duration.fromSeconds(1), true, 2);
		meter.attach(measured);
		new ShortTermRateMeter(root.createChildNode("Total"), Duration.fromSeconds(1), false).attach(measured);
		Path file = writerFile("short.csv", meter::setLineWriter);
		trafficInPeriods();
		// This ARP frame is 1236 + 14 = 1250 bytes. It counts toward the total rate but not toward
		// any TCP flow, which is why the 4.2 row has a total of 0.02 while the flows show 0 and
		// 0.01.
		send(3.6, new EthernetFrame(ethernet(new byte[1236], false, 0x0806)));
		sim.run(PointInTime.fromSeconds(5));
		// Fairness is Jain's index (Σx)² / (n·Σx²): (1.01 + 3)² / (2·(1.01² + 3²)) = 16.0801 /
		// 20.0402 ≈ 0.80239. With one active flow out of two it is 0.5.
		assertEquals(Arrays.asList("2.100000;0.0;1.0;0.0;0.0", "2.100000;4.010000;0.80239;1.010000;3.000000",
				"3.500000;0.100000;0.50000;0.100000;0.000000", "4.200000;0.020000;0.50000;0.000000;0.010000",
				"4.200000;0.020000;0.50000;0.000000;0.010000"), Models.lines(file));
		assertTrue(meter.getHeader().startsWith("#time;totalRate;fairness"));
		// The mean runs over four period samples, one per written row before the final repeat.
		assertEquals((0 + 4.01 + 0.1 + 0.02) / 4, ((StdSampleStatistic) Statistic.get("M.Short.TotalRate")).getMean(), 1e-9);
		assertEquals((1.01 + 0.1 + 0) / 3, ((StdSampleStatistic) Statistic.get("M.Short.RateFlow0")).getMean(), 1e-9);
		// The meter built without per-flow measurement has no flow rates, so its fairness sample
		// is 1.0.
		assertEquals(1.0, ((StdSampleStatistic) Statistic.get("M.Total.Fairness")).getMean(), "no flow rates measured");
	}

	@Test
	void dataMessageRateMeterAndIntervalTracerWriteTotalAndPerClassRates() {
		// Each key is the meter's node path plus a parameter name; the Total meter is configured
		// from these keys alone.
		Parameters pars = new Parameters().set("M.Lazy.MessageClassificator", BY_SOURCE_PORT).set("M.Total.MeasurementPeriod", "1")
				.set("M.Total.MeasureIndividually", "false").set("M.Interval.MessageClassificator", BY_SOURCE_PORT)
				.set("M.Interval.IntervalInSeconds", "1").set("M.Interval.measureClassesIndividually", "true");
		DataMsgShortTermRateMeter perClass = new DataMsgShortTermRateMeter(root.createChildNode("Lazy"), pars, Duration.fromSeconds(1), true);
		DataMsgShortTermRateMeter total = new DataMsgShortTermRateMeter(root.createChildNode("Total"), pars);
		IntervalRateTracer tracer = new IntervalRateTracer(root.createChildNode("Interval"), pars);
		perClass.attach(measured);
		total.attach(measured);
		tracer.attach(measured);
		Path perClassFile = writerFile("class.csv", perClass::setLineWriter);
		Path totalFile = writerFile("total.csv", total::setLineWriter);
		Path tracerFile = writerFile("interval.csv", tracer::setLineWriter);
		trafficInPeriods();
		sim.run(PointInTime.fromSeconds(5));
		assertEquals(Arrays.asList("2.100000;0.0;0.0;0.0", "2.100000;4.000000;1.000000;3.000000",
				"3.500000;0.100000;0.100000;0.000000", "4.200000;0.010000;0.010000;0.000000", "4.200000;0.010000;0.010000;0.000000"),
				Models.lines(perClassFile));
		assertEquals(Arrays.asList("2.100000;0.0", "2.100000;4.000000", "3.500000;0.100000", "4.200000;0.010000",
				"4.200000;0.010000"), Models.lines(totalFile));
		List<String> intervals = Models.lines(tracerFile);
		// subList skips the first line. Each row covers the second before its time: 1.0 has the
		// first second's 4, 1 and 3 Mbit, 2.0 the idle second, 3.0 the frames from 2.1 to 2.55,
		// 4.0 the frame at 3.5, and 5.0 the port 5001 frame at 4.2.
		assertEquals(Arrays.asList("0.000000;0.000000", "1.000000;4.000000;1.000000;3.000000", "2.000000;0.000000;0.000000;0.000000",
				"3.000000;0.100000;0.100000;0.000000", "4.000000;0.010000;0.010000;0.000000", "5.000000;0.010000;0.000000;0.010000"),
				intervals.subList(1, 7));
	}

	@Test
	void lengthMetersCountBits() {
		StdSampleStatistic bits = new StdSampleStatistic(root.createChildNode("Bits"));
		MessageLengthMeterInBits.createWithDoubleStatistic(bits).attach(measured);
		@SuppressWarnings("deprecation")
		RateMeterAndWriter rateMeter = new RateMeterAndWriter(10, 0, 2000, Duration.fromSeconds(1), false, root.createChildNode("Rate"));
		rateMeter.attach(measured);
		Path file = writerFile("rate.csv", rateMeter::setLineWriter);
		send(0.1, fromPort(5000), fromPort(5000));
		sim.run(PointInTime.fromSeconds(1));
		assertEquals(2, bits.getCount());
		// Two 1250-byte frames give two samples of 10000 bits each.
		assertEquals(10000, bits.getMean());
		assertEquals(Arrays.asList("#time[s];rate[bit/s]", "0.100000;10000.0", "0.100000;10000.0", "0.100000;10000.0"), Models.lines(file));
		assertEquals("10000.0", rateMeter.getStatus("rate"));
		// The statistic holds the rate in bit/s, as the expected mean of 10000 shows.
		assertEquals(10000, ((StdSampleStatistic) Statistic.get("M.Rate.Rate")).getMean(), "in bits only");
	}

	@Test
	void sequenceNumberAndLossMetersReadTcpSegments() {
		Path sequence = dir.resolve("seq.csv");
		new SeqNumMeter(sequence.toString()).attach(measured);
		TCPLossMeter loss = new TCPLossMeter(root.createChildNode("Loss"));
		loss.attach(measured);
		Path lossFile = writerFile("loss.csv", loss::setLineWriter);
		// A SYN at 1000, then 1000-byte segments. 3001 is missing when 4001 arrives at 0.4 (loss
		// 1000) and comes late at 0.6 (burst 1000). 7001 to 9000 is missing at 0.8 (loss 3000 in
		// total), and 7001 arrives at 0.9, giving burst 2000 and a distance of 0.4 between the
		// gaps found at 0.4 and 0.8.
		long[] seqs = { 1000, 1001, 2001, 4001, 5001, 3001, 6001, 9001, 7001 };
		for (int i = 0; i < seqs.length; i++) {
			send(0.1 * (i + 1), tcpFrame("10.0.0.1", "10.0.0.2", 5000, 80, seqs[i], 1, i == 0 ? SYN : ACK, i == 0 ? 0 : 1000));
		}
		sim.run(PointInTime.fromSeconds(1));
		// Values are relative to the first sequence number: the sixth segment, 3001 at 0.6, gives
		// 3001 - 1000 = 2001.
		assertEquals("0.600000;2001", Models.lines(sequence).get(5));
		assertEquals(Arrays.asList("#time;lossBytes;burstSize;burstDistance", "0.400000;1000;0;0.0", "0.600000;1000;1000;0.0",
				"0.800000;3000;0;0.0", "0.900000;3000;2000;0.4"), Models.lines(lossFile).subList(0, 5));
		// (1000 + 2000) / 2 over the two bursts.
		assertEquals(1500, ((StdSampleStatistic) Statistic.get("M.Loss.BurstSize")).getMean());
		// Eight 1000-byte data segments arrive (8000 bytes) and 3000 are lost.
		assertEquals(3000.0 / (3000 + 8000), ((StdProbabilityStatistic) Statistic.get("M.Loss.ByteLossPorb")).getProbability(), 1e-12);

		// Starts again with a new simulation and path, so time restarts at zero and only the
		// TCPSeqNumMeter sees the next frames.
		sourceToSink();
		Path tcpSequence = dir.resolve("tcpseq.csv");
		new TCPSeqNumMeter(root.createChildNode("Seq"), new LineWriter(tcpSequence.toString())).attach(measured);
		send(0.1, tcpFrame("10.0.0.1", "10.0.0.2", 5000, 80, 7000, 1, ACK, 100), tcpFrame("10.0.0.1", "10.0.0.2", 5000, 80, 6000, 1, ACK, 100));
		sim.run(PointInTime.fromSeconds(1));
		// Offsets are taken from the first seen 7000, so 6000 gives -1000, and the last line is
		// repeated at the end.
		assertEquals(Arrays.asList("0.100000;0", "0.100000;-1000", "0.100000;-1000"), Models.lines(tcpSequence));
	}

	/** SYN, SYN-ACK and ACK, then client data (D) and server acks (A, or E with ECE) a millisecond apart. */
	private String slowStart(String pattern) {
		sourceToSink();
		new SlowStartCheckMeter().attach(measured);
		send(0.001, tcpFrame("10.0.0.1", "10.0.0.2", 5000, 80, 100, 0, SYN, 0));
		send(0.002, tcpFrame("10.0.0.2", "10.0.0.1", 80, 5000, 500, 101, SYN | ACK, 0));
		send(0.003, tcpFrame("10.0.0.1", "10.0.0.2", 5000, 80, 101, 501, ACK, 0));
		// Data starts at the client's initial 100 plus one for the SYN.
		long seq = 101;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// 'E' adds 0x40, the ECE bit, to the server's ack.
			send(0.004 + 0.001 * i, c == 'D' ? tcpFrame("10.0.0.1", "10.0.0.2", 5000, 80, seq, 501, ACK, 1000)
					: tcpFrame("10.0.0.2", "10.0.0.1", 80, 5000, 501, seq, c == 'E' ? ACK | 0x40 : ACK, 0));
			seq += c == 'D' ? 1000 : 0;
		}
		try {
			sim.run(PointInTime.fromSeconds(1));
			return "passes";
		} catch (RuntimeException flagged) {
			// Turns the meter's failure message into a short label, and "?" for any other
			// RuntimeException.
			return flagged.getMessage().contains("more than 2") ? "more" : flagged.getMessage().contains("less than 2") ? "less" : "?";
		}
	}

	@Test
	void slowStartCheckFlagsAnythingButTwoDataSegmentsPerAck() {
		// Two data segments per ack pass, three are flagged as more, and one as less; after an ECE
		// the following three-segment burst is no longer checked.
		assertEquals("passes", slowStart("DDADDADDA"));
		assertEquals("more", slowStart("DDADDDA"));
		assertEquals("less", slowStart("DDADA"));
		assertEquals("passes", slowStart("DDEDDDA"), "an ECE ends slow start");
	}
}
