/*
 * Builds a small simulation from one parameters file and runs it for a set duration. A generator
 * sends fixed-length Ethernet frames that carry IPv4 packets into a Link, and the Link delivers
 * them to a Sink. A rate tracer and a bit-length meter both watch the Sink's input port.
 * Separately, two host stacks are joined by a BiDirectionalConnection. After sim.run returns, main
 * fetches the RED loss statistic and the connection rate statistic by dotted node paths and prints
 * them. Those paths start with the SimNode names chosen here, so renaming a node changes the
 * lookup strings.
 */
package example;

import ikr.protocolsupport.entities.Link;
import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.messages.IPPacket;
import ikr.protocolsupport.meters.IntervalRateTracer;
import ikr.protocolsupport.meters.MessageLengthMeterInBits;
import ikr.protocolsupport.net.BiDirectionalConnection;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.control.Simulation;
import ikr.simlib.distributions.Distribution;
import ikr.simlib.distributions.continuous.ContinuousDistribution;
import ikr.simlib.entities.generators.StdGenerator;
import ikr.simlib.entities.sinks.Sink;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.statistics.Statistic;
import ikr.simlib.statistics.probability.StdProbabilityStatistic;
import ikr.simlib.statistics.rate.StdRateStatistic;
import ikr.simlib.statistics.sample.StdSampleStatistic;

import java.io.IOException;
import java.nio.ByteBuffer;

import standin.hoststack.StandInStack;

/**
 * A short example of the library in use, on the stand-ins in stubs/: IP packets through a link
 * with a RED queue to a sink with a rate tracer, and a greedy TCP connection between two hosts.
 * All settings come from the parameters file (default example/example.parameters).
 */
public class LinkAndConnectionExample {

	public static void main(String[] args) throws IOException {
		// The first command-line argument, when present, replaces the default parameters path.
		Parameters pars = new Parameters(args.length > 0 ? args[0] : "example/example.parameters");
		Simulation sim = new Simulation();
		SimNode root = new SimNode("Example");

		SimNode generatorNode = root.createChildNode("Generator");
		int packetLength = pars.get(generatorNode, "PacketLengthInBytes").asInteger();
		// The inter-arrival distribution class is read from Generator.IATDistributionInSeconds and
		// built on its own child node with the default RNG. Each generated message wraps a newly
		// built byte array of packetLength bytes.
		StdGenerator generator = new StdGenerator(pars.get(generatorNode, "IATDistributionInSeconds").asInstance(
				ContinuousDistribution.class, generatorNode.createChildNode("IATDistributionInSeconds"), pars, Distribution.getDefaultRNG()),
				null, generatorNode, () -> new EthernetFrame(ipv4Frame(packetLength)), true);
		SimNode linkNode = root.createChildNode("Link");
		Link link = new Link(linkNode, pars);
		Sink sink = new Sink(root.createChildNode("Sink"));
		generator.connect("output", link, "input");
		link.connect("output", sink, "input");
		SimNode meterNode = root.createChildNode("Meter");
		IntervalRateTracer rateTracer = new IntervalRateTracer(meterNode, pars);
		rateTracer.setLineWriter(new LineWriter(pars.get(meterNode, "TraceFile").asString()));
		// Both meters attach to the same sink input, so the trace and the length statistic see the
		// same arrivals.
		rateTracer.attach(sink.getInput());
		StdSampleStatistic received = new StdSampleStatistic(root.createChildNode("ReceivedBits"));
		// received holds one sample per frame, namely its length in bits. Count times mean is
		// therefore the total number of bits. For example, 1000 frames of 12000 bits over 2 s
		// gives 12e6 / 2 / 1e6 = 6 Mbit/s at the first printf.
		MessageLengthMeterInBits.createWithDoubleStatistic(received).attach(sink.getInput());

		double oneWayDelay = pars.get(root, "HostOneWayDelayInSeconds").asDouble();
		// Both hosts use the same one-way delay, read once from the root node.
		Stack[] hosts = { new StandInStack("10.0.0.1", null, oneWayDelay), new StandInStack("10.0.0.2", null, oneWayDelay) };
		new BiDirectionalConnection(root.createChildNode("Connection"), pars, hosts);

		double seconds = pars.get(root, "DurationInSeconds").asDouble();
		sim.run(PointInTime.fromSeconds(seconds));

		// Each path begins with the root name "Example" and the child "Link" or "Connection"
		// created above. A cast fails if the named statistic has another type.
		StdProbabilityStatistic loss = (StdProbabilityStatistic) Statistic.get("Example.Link.Queue.RedIPQDisc.LossProbability");
		StdRateStatistic connection = (StdRateStatistic) Statistic.get("Example.Connection.Server.RateStatisticInBitPerSApplicationLayer");
		System.out.printf("Link:       %d packets received, %.3f Mbit/s, %.1f %% lost in the RED queue%n",
				received.getCount(), received.getCount() * received.getMean() / seconds / 1e6, 100 * loss.getProbability());
		// getSum counts bits, so dividing by 8 gives bytes.
		System.out.printf("Connection: %.0f bytes received by the server, %.3f Mbit/s%n", connection.getSum() / 8,
				connection.getRate() / 1e6);
		// The RED trace file parameter is read at Link.Queue.RedIPQDisc, which is the same node
		// path as the loss statistic.
		System.out.println("Traces:     " + pars.get(meterNode, "TraceFile").asString() + " (rate per interval), "
				+ pars.get(linkNode.createChildNode("Queue").createChildNode("RedIPQDisc"), "TraceFile").asString()
				+ " (RED queue)");
	}

	/** An Ethernet frame carrying an IPv4/UDP packet from 10.0.1.1 to 10.0.1.2. */
	private static byte[] ipv4Frame(int length) {
		// The buffer has the full requested length. Bytes that are never written stay zero and
		// form the payload.
		ByteBuffer frame = ByteBuffer.allocate(length);
		frame.put(new byte[] { 2, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 1, 8, 0 });
		// The total-length field is length minus the 14 header bytes written before it. The
		// checksum field is written as zero so that it can be filled in next. A length below 34
		// (14 plus 20) makes ByteBuffer throw BufferOverflowException.
		frame.put((byte) 0x45).put((byte) 0).putShort((short) (length - 14)).putInt(0).put((byte) 64).put((byte) 17)
				.putShort((short) 0).put(new byte[] { 10, 0, 1, 1, 10, 0, 1, 2 });
		EthernetFrame view = new EthernetFrame(frame.array());
		new IPPacket(view).setChecksum();
		return frame.array();
	}
}
