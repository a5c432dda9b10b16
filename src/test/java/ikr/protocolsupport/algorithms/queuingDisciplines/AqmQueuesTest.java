/*
 * Tests RED, RED with ECN, Gentle RED, Adaptive RED and CoDel. run wires a generator to the queue
 * under test, the queue to a unit phase of 8e-7 s per byte, and the phase to a Recorder, then runs
 * until the given time. Tests then check qdisc status keywords, columns of the trace CSV files, or
 * fields of the qdisc. Some tests create a Simulation and drive a qdisc directly with
 * handleMessage and dequeue.
 */
package ikr.protocolsupport.algorithms.queuingDisciplines;

import static ikr.protocolsupport.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.Models;
import ikr.protocolsupport.Models.Recorder;
import ikr.protocolsupport.entities.queues.CoDelQueue;
import ikr.protocolsupport.entities.queues.REDQueue;
import ikr.protocolsupport.entities.queues.RedIPQueue;
import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.messages.IPPacket;
import ikr.simlib.control.Simulation;
import ikr.simlib.entities.generators.StdGenerator;
import ikr.simlib.entities.phases.UnitPhase;
import ikr.simlib.entities.queues.QueuingEntity;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AqmQueuesTest {

	@TempDir
	Path dir;

	/** Sends 1514-byte IPv4 frames every interArrivalTime through the queue and a 10 Mbit/s phase. */
	private static Recorder run(Function<SimNode, QueuingEntity> queue, int tos, double interArrivalTime, double seconds) {
		Simulation sim = new Simulation();
		SimNode root = new SimNode("M");
		StdGenerator generator = Models.generator(root, interArrivalTime,
				() -> new EthernetFrame(ethernet(ipv4(tos, UDP, "10.0.0.1", "10.0.0.2", new byte[1480]), false, 0x0800)));
		QueuingEntity underTest = queue.apply(root.createChildNode("Q"));
		UnitPhase phase = new UnitPhase(Duration.fromSeconds(8e-7), root.createChildNode("Phase"));
		Recorder recorder = new Recorder(root.createChildNode("Recorder"));
		generator.connect("output", underTest, "input");
		underTest.connect("output", phase, "input");
		phase.connect("output", recorder, "input");
		sim.run(PointInTime.fromSeconds(seconds));
		return recorder;
	}

	private static long count(REDQDisc red, String keyword) {
		return Long.parseLong(red.getStatus(keyword));
	}

	private static int congestionMarks(Recorder recorder) {
		int marked = 0;
		for (Message msg : recorder.messages) {
			marked += new IPPacket((DataMessage) msg).isCE() ? 1 : 0;
		}
		return marked;
	}

	@Test
	void redDropsEarlyByTheAveragedQueueLengthAndDerivesTheByteTime() {
		Path trace = dir.resolve("red.csv");
		REDQueue[] queue = new REDQueue[1];
		// The one-element array lets the lambda hand the created queue back to the test. Parameter
		// keys start with M.Q because run names the root M and the queue node Q.
		Recorder recorder = run(node -> queue[0] = new REDQueue(node, new Parameters().set("M.Q.RedIPQDisc.MaxSizeInUnits", "60000")
				.set("M.Q.RedIPQDisc.Tracing", "true").set("M.Q.RedIPQDisc.TraceFile", trace.toString())), 0, 0.001, 2);
		REDQDisc red = (REDQDisc) queue[0].getQDisc();
		// No byte time is configured here, so it must be derived from the observed departures and
		// match the phase.
		assertEquals(Duration.fromSeconds(8e-7), red.byteTransmitDuration);
		double average = Double.parseDouble(red.getStatus("avgLength"));
		assertTrue(average > 15000 && average < 45000, "average " + average);
		assertTrue(count(red, "packetsDropped") > 100);
		// The recorder holds one message fewer because the last transmitted frame is still in the
		// phase when the run ends.
		assertEquals(recorder.messages.size() + 1, count(red, "packetsTransmitted"), "one more in service");
		List<String> lines = Models.lines(trace);
		// The trace has two header lines, one line per arrival (2000 arrivals in 2 s at 1 ms), and
		// one more line.
		assertEquals(2 + 2000 + 1, lines.size());
		int earlyDrops = 0;
		for (String line : lines.subList(2, lines.size() - 1)) {
			String[] columns = line.split(";");
			// A nonzero column 3 marks a drop, and column 1 is the fill. A drop counts as early
			// when the frame would still have fit, for example at fill 40000, where 40000 + 1514
			// <= 60000.
			earlyDrops += !columns[3].equals("0") && Long.parseLong(columns[1]) + 1514 <= 60000 ? 1 : 0;
		}
		assertTrue(earlyDrops > 100, "drops before the queue is full: " + earlyDrops);

		new Simulation();
		// Three 1500-byte messages are queued, and dequeues follow at 1 ms and 2.2 ms. The 1.2 ms
		// between two departures with packets still waiting gives 0.0012 / 1500 = 8e-7 s per byte.
		REDQDisc backToBack = new REDQDisc(new SimNode("D"), new Parameters().set("D.MaxSizeInUnits", "60000"));
		for (int i = 0; i < 3; i++) {
			backToBack.handleMessage(new Message(1500));
		}
		for (double departure : new double[] { 0.001, 0.0022 }) {
			Calendar.getInstance().runUntil(PointInTime.fromSeconds(departure));
			backToBack.dequeue();
		}
		assertEquals(0.0012 / 1500, backToBack.byteTransmitDuration.toSeconds(), 1e-15, "two departures with packets left between");
	}

	@Test
	void redWithEcnMarksEcnCapablePacketsInsteadOfDroppingThemEarly() {
		Path trace = dir.resolve("redip.csv");
		RedIPQueue[] queue = new RedIPQueue[1];
		Function<SimNode, QueuingEntity> redIp = node -> queue[0] = new RedIPQueue(node, new Parameters()
				.set("M.Q.RedIPQDisc.MaxSizeInUnits", "60000").set("M.Q.RedIPQDisc.ByteTransmitDuration", "8e-7")
				.set("M.Q.RedIPQDisc.Tracing", "true").set("M.Q.RedIPQDisc.TraceFile", trace.toString()));
		// TOS 0x02 sets the ECT(0) codepoint in the two low ECN bits, so RED marks these packets
		// instead of dropping them.
		Recorder ecnCapable = run(redIp, 0x02, 0.001, 2);
		assertTrue(count((REDQDisc) queue[0].getQDisc(), "packetsMarked") > 100);
		assertTrue(congestionMarks(ecnCapable) > 100);
		for (String line : Models.lines(trace).subList(2, 2002)) {
			String[] columns = line.split(";");
			// Under ECN every remaining drop must be a tail drop, with fill + 1514 > 60000.
			if (!columns[3].equals("0")) {
				assertTrue(Long.parseLong(columns[1]) + 1514 > 60000, "an early drop: " + line);
			}
		}

		// The same setup with TOS 0 must produce no marks at all.
		Recorder notCapable = run(redIp, 0, 0.001, 2);
		assertEquals(0, congestionMarks(notCapable));
		assertEquals(0, count((REDQDisc) queue[0].getQDisc(), "packetsMarked"));
	}

	/** The share dropped of arrivals that meet 4500 B, each after arrivals at 0, 1500 and 3000 B (min 3000, max 6000). */
	private static double dropsAt4500(Function<Parameters, REDQDisc> red) {
		new Simulation();
		// QueueWeight 1 makes the average equal the instantaneous length. After arrivals at 0,
		// 1500 and 3000 B, the fourth arrival therefore sees 4500 B, halfway between the
		// thresholds.
		REDQDisc qdisc = red.apply(new Parameters().set("R.MaxSizeInUnits", "60000").set("R.MinThreshold", "3000")
				.set("R.MaxThreshold", "6000").set("R.QueueWeight", "1").set("R.ByteTransmitDuration", "8e-7"));
		for (int i = 0; i < 2000; i++) {
			for (int j = 0; j < 4; j++) {
				qdisc.handleMessage(new Message(1500));
			}
			// Draining the queue fully puts each round of four arrivals in the same state.
			while (qdisc.dequeue() != null) {
			}
		}
		return count(qdisc, "packetsDropped") / 2000.0;
	}

	@Test
	void gentleRedRisesLinearlyToOneBetweenMaxThresholdAndTwiceIt() {
		GentleREDQDisc gentle = new GentleREDQDisc(new SimNode("G"), new Parameters().set("G.MaxSizeInUnits", "20")
				.set("G.MinThreshold", "5").set("G.MaxThreshold", "15"));
		// The pairs fit a maximum probability of 0.1 at MaxThreshold. 10 is halfway from 5 to 15,
		// giving 0.05. 22.5 is halfway from 15 to 30, giving 0.1 + 0.5 × 0.9 = 0.55. 4 is below
		// MinThreshold and 31 is beyond twice MaxThreshold.
		double[][] averageAndProbability = { { 4, 0 }, { 10, 0.05 }, { 22.5, 0.55 }, { 31, 1 } };
		for (double[] pair : averageAndProbability) {
			gentle.averageQueueLength = pair[0];
			assertEquals(pair[1], gentle.updateMarkingProb(), 1e-12);
		}

		double red = dropsAt4500(pars -> new REDQDisc(new SimNode("R"), pars));
		double gentleDrops = dropsAt4500(pars -> new GentleREDQDisc(new SimNode("R"), pars));
		assertEquals(0.05 / 0.95, red, 0.015);
		assertEquals(red, gentleDrops, 0.015, "below maxThreshold Gentle RED drops as RED does");
	}

	@Test
	void adaptiveRedRaisesTheMaximumProbabilityUnderLoadAndLowersItWhenIdle() {
		AdaptiveREDQDisc[] adaptive = new AdaptiveREDQDisc[2];
		double[] interArrivalTimes = { 0.001, 0.0013 };
		for (int i = 0; i < 2; i++) {
			final int index = i;
			run(node -> {
				QueuingEntity entity = new QueuingEntity(node);
				// The qdisc adapts every 0.1 s, starts from a maximum probability of 0.02, and
				// gets its capacity of 60000 as a constructor argument.
				adaptive[index] = new AdaptiveREDQDisc(node.createChildNode("D"), new Parameters().set("M.Q.D.UpdateInterval", "0.1")
						.set("M.Q.D.ByteTransmitDuration", "8e-7").set("M.Q.D.MaxMarkingProb", "0.02"), 60000);
				entity.setQDisc(adaptive[index]);
				return entity;
			}, 0, interArrivalTimes[i], 3);
		}
		// The weight is derived from the byte time and the frame length as 1 - exp(-8e-7 × 1514).
		assertEquals(1 - Math.exp(-8e-7 * 1514), adaptive[0].weight, 1e-12);
		// Arrivals every 1 ms overload the phase, which pushes the maximum probability up.
		// Arrivals every 1.3 ms leave it idle, which pulls the probability down.
		assertTrue(adaptive[0].maxMarkingProb > 0.1, "overloaded: " + adaptive[0].maxMarkingProb);
		assertTrue(adaptive[1].maxMarkingProb < 0.01, "idle: " + adaptive[1].maxMarkingProb);
	}

	@Test
	void coDelDeliversAndDropsAtTheHeadOnlyAfterTheSojournTimeStayedAboveTarget() {
		Path trace = dir.resolve("codel.csv");
		Recorder light = run(node -> new CoDelQueue(node), 0, 0.0013, 1);
		// Under light load nothing is dropped. The first frame leaves after 1.2112 ms and one
		// follows every 1.3 ms, giving (1 - 0.0012112) / 0.0013 ≈ 768.3, so 768 frames.
		assertEquals((int) ((1 - 0.0012112) / 0.0013), light.messages.size());

		run(node -> {
			CoDelQueue queue = new CoDelQueue(node);
			((CoDelQDisc) queue.getQDisc()).setLineWriter(new LineWriter(trace.toString()));
			return queue;
		}, 0, 0.001, 1);
		double firstAboveTarget = -1;
		double firstDrop = -1;
		// The header line is skipped. Column 4 is compared against the 0.005 s target, and a
		// nonzero column 2 marks a drop.
		for (String line : Models.lines(trace).subList(1, Models.lines(trace).size())) {
			String[] columns = line.split(";");
			double time = Double.parseDouble(columns[0]);
			if (firstAboveTarget < 0 && Double.parseDouble(columns[4]) >= 0.005) {
				firstAboveTarget = time;
			}
			if (firstDrop < 0 && !columns[2].equals("0")) {
				firstDrop = time;
			}
		}
		assertTrue(firstAboveTarget > 0 && firstDrop > 0);
		// Drops may start only at least 0.1 s after the value in column 4 first reached the
		// target.
		assertTrue(firstDrop - firstAboveTarget >= 0.1, firstAboveTarget + " -> " + firstDrop);
	}
}
