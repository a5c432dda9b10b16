/*
 * Drives a 10 Mbit/s Link for 50 ms with 1514-byte TCP frames every millisecond, alternating
 * between two flows. Each test uses a different tracing queue and compares exact trace lines or
 * status strings. The bound of 6000 bytes holds three frames (4542 B) but not four (6056 B).
 * Because frames drain every 1.2112 ms while arriving every 1 ms, the fill climbs to three frames
 * and then drops begin. A final part checks that a TracingQueuingEntity rejects an over-full
 * message without indicating it.
 */
package ikr.protocolsupport.algorithms.queuingDisciplines;

import static ikr.protocolsupport.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.Models;
import ikr.protocolsupport.Models.Source;
import ikr.protocolsupport.entities.Link;
import ikr.protocolsupport.entities.queues.TracingProbabilisticQueuingEntity;
import ikr.protocolsupport.entities.queues.TracingQueuingEntity;
import ikr.protocolsupport.logging.LineWriter;
import ikr.simlib.control.Simulation;
import ikr.simlib.entities.generators.StdGenerator;
import ikr.simlib.entities.queues.QueuingEntity;
import ikr.simlib.entities.sinks.Sink;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.ports.Port;
import ikr.simlib.ports.PortMonitor;
import ikr.simlib.statistics.Statistic;
import ikr.simlib.statistics.probability.StdProbabilityStatistic;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TracingQueuesTest {

	@TempDir
	Path dir;

	/** Two TCP flows (source ports 5000, 5001) alternate, a 1514-byte frame every ms, into a 10 Mbit/s link. */
	private static void run(Function<SimNode, Link> link) {
		Simulation sim = new Simulation();
		SimNode root = new SimNode("T");
		// The counter lives in an array so the lambda can increment it. Source ports alternate
		// between 5000 and 5001 to form the two flows.
		int[] sent = { 0 };
		StdGenerator generator = Models.generator(root, 0.001,
				() -> tcpFrame("10.0.0.1", "10.0.0.2", 5000 + sent[0]++ % 2, 80, 1, 1, ACK, 1460));
		Link underTest = link.apply(root.createChildNode("Link"));
		Sink sink = new Sink(root.createChildNode("Sink"));
		generator.connect("output", underTest, "input");
		underTest.connect("output", sink, "input");
		sim.run(PointInTime.fromSeconds(0.05));
	}

	@Test
	void tracingBoundedFifoWritesTheFillAndTheDroppedBytes() {
		Path trace = dir.resolve("fifo.csv");
		run(node -> new Link(node, new Parameters().set("T.Link.PropagationDelayInSeconds", "0.001")
				.set("T.Link.TransmissionRateInMBitS", "10").set("T.Link.QueueSize", "6000")
				.set("T.Link.QueuingEntity.QueuingDiscipline", "ikr.protocolsupport.algorithms.queuingDisciplines.TracingBoundedFIFOQDisc")
				.set("T.Link.QueuingEntity.QueuingDiscipline.TraceFile", trace.toString())));
		List<String> lines = Models.lines(trace);
		// The second header line records the configured size.
		assertEquals("# time;queueFill;droppedPacketInBytes    (size=6000)", lines.get(1));
		assertEquals("0.001000;1514;0", lines.get(2));
		// At 19 ms the fill is three frames and one 1514-byte frame is dropped. One millisecond
		// later the fill is still 4542 B, but nothing is dropped.
		assertEquals("0.019000;4542;1514", lines.get(5));
		assertEquals("0.020000;4542;0", lines.get(6));
	}

	@Test
	void perFlowTracingCountsLossesPerTcpFlow() {
		Path trace = dir.resolve("flows.csv");
		run(node -> {
			QueuingEntity queue = new QueuingEntity(node.createChildNode("Queue"));
			// The qdisc tracks two flows within a 6000-byte capacity.
			queue.setQDisc(new PerFlowTracingBoundedFIFOQDisc(node.createChildNode("QDisc"), 6000, 2, new LineWriter(trace.toString())));
			return new Link(node, queue, 10, 0.001);
		});
		List<String> lines = Models.lines(trace);
		assertEquals("0.001000;0;0;0;0", lines.get(1));
		assertEquals("0.002000;0;0;0;0;0", lines.get(2));
		assertEquals("0.019000;4542;1514;1;1;0", lines.get(19));
		assertEquals("0.024000;4542;3028;2;0;1", lines.get(24));
		// Per-flow loss statistics are named LossFlow0 and LossFlow1 under the QDisc node.
		double flow0 = ((StdProbabilityStatistic) Statistic.get("T.Link.QDisc.LossFlow0")).getProbability();
		double flow1 = ((StdProbabilityStatistic) Statistic.get("T.Link.QDisc.LossFlow1")).getProbability();
		assertTrue(flow0 > 0 && flow1 > 0);
	}

	@Test
	void tracingQueuingEntityWritesFillLossesAndWhetherEachMessageWasRejected() {
		Path trace = dir.resolve("entity.csv");
		TracingQueuingEntity[] queue = new TracingQueuingEntity[1];
		run(node -> {
			queue[0] = new TracingProbabilisticQueuingEntity(node.createChildNode("Queue"),
					new Parameters().set("T.Link.Queue.QueuingDiscipline.MaxSizeInUnits", "6000"));
			queue[0].setLineWriter(new LineWriter(trace.toString()));
			return new Link(node, queue[0], 10, 0.001);
		});
		// 9084 B equals six 1514-byte frames, which agrees with the last field, 6.
		assertEquals("4542;9084;6", queue[0].getStatus());
		List<String> lines = Models.lines(trace);
		assertEquals("0.002000;1514;0;0;0", lines.get(1));
		assertEquals("0.019000;4542;1514;1;1", lines.get(18));

		new Simulation();
		// A capacity of 1500 holds exactly one 1500-byte message.
		TracingQueuingEntity single = new TracingQueuingEntity(new SimNode("Q"), new Parameters().set("Q.QueuingDiscipline.MaxSizeInUnits", "1500"));
		List<Message> indicated = new ArrayList<Message>();
		// The monitor records only message indications; the other callbacks do nothing.
		single.getPortByName("output").addPortMonitor(new PortMonitor() {
			@Override
			public void monitorMessageIndication(Message m, Port p) {
				indicated.add(m);
			}

			@Override
			public void monitorGetMessage(Message m, Port p) {
			}

			@Override
			public void monitorIsMessageAvailable(boolean isOrNot, Port p) {
			}
		});
		Source source = new Source(new SimNode("Source"));
		source.output.connect(single.getPortByName("input"));
		Message queued = new Message(1500);
		source.output.sendMessage(queued);
		// The second message does not fit while the first is still queued.
		source.output.sendMessage(new Message(1500));
		// The status shows one queued message of 1500 B and one rejected message of 1500 B.
		assertEquals("1500;1500;1", single.getStatus());
		assertEquals(List.of(queued), indicated, "the rejected message is not indicated");
	}
}
