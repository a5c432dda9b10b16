/*
 * Checks that each way of building a Link or NoDropLink gives a queue, then transmission at the
 * configured rate, then a propagation delay. Each test feeds 1500-byte messages from a generator
 * through the link into a Recorder under root node M, which is why parameter keys start with
 * M.Link. It runs the simulation to a fixed time. It then compares recorded arrival times, message
 * counts and queue sizes with values worked out from 10 Mbit/s and 10 ms.
 */
package ikr.protocolsupport.entities;

import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.Models;
import ikr.protocolsupport.Models.Recorder;
import ikr.simlib.algorithms.queuingDisciplines.BoundedFIFOQDisc;
import ikr.simlib.control.Simulation;
import ikr.simlib.distributions.continuous.ConstantDistribution;
import ikr.simlib.entities.generators.StdGenerator;
import ikr.simlib.entities.phases.DInfiniteServer;
import ikr.simlib.entities.phases.UnitPhase;
import ikr.simlib.entities.queues.QueuingEntity;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.ParameterException;
import ikr.simlib.parameters.Parameters;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

class LinkTest {

	/**
	 * Key suffix for the queuing discipline under the link's node; tests prefix it with M.Link. to
	 * set either the discipline class or its MaxNumberOfMessages.
	 */
	private static final String QDISC = "QueuingEntity.QueuingDiscipline";

	/**
	 * Describes a 10 ms, 10 Mbit/s link under the given node path. With these values a 1500-byte
	 * message takes 12000 bits / 10e6 bit/s = 0.0012 s to transmit. set returns the Parameters, so
	 * callers can chain further keys.
	 */
	private static Parameters linkParameters(String link) {
		return new Parameters().set(link + ".PropagationDelayInSeconds", "0.01").set(link + ".TransmissionRateInMBitS", "10");
	}

	/** Runs generator -> link -> recorder for the given time; the generator sends 1500 bytes every interArrivalTime. */
	private static Recorder run(Function<SimNode, Link> link, double interArrivalTime, double seconds) {
		Simulation sim = new Simulation();
		SimNode root = new SimNode("M");
		StdGenerator generator = Models.generator(root, interArrivalTime, () -> new Message(1500));
		// The caller's function builds the link on node M.Link, so parameters given with that
		// prefix reach it.
		Link underTest = link.apply(root.createChildNode("Link"));
		Recorder recorder = new Recorder(root.createChildNode("Recorder"));
		generator.connect("output", underTest, "input");
		underTest.connect("output", recorder, "input");
		sim.run(PointInTime.fromSeconds(seconds));
		return recorder;
	}

	@Test
	void linkFromParametersQueuesThenSendsAtItsRateThenDelays() {
		// One-slot array lets the lambda hand the built Link back to the test, since a lambda may
		// only capture effectively final locals.
		Link[] built = new Link[1];
		Recorder recorder = run(node -> built[0] = new Link(node, linkParameters("M.Link")), 0.0005, 1);
		// No queue size is set, so it is derived: 2 × 0.01 s × 10e6 bit/s / 8 = 25000 bytes.
		assertEquals(25000, built[0].getQSize());
		// The first message leaves the generator at 0.0005 s, takes 0.0012 s to send and is then
		// delayed 0.01 s, so it reaches the recorder at 0.0117 s.
		assertEquals(0.0005 + 0.0012 + 0.01, recorder.times.get(0), 1e-9);
		// Messages come every 0.5 ms but each takes 1.2 ms to send, so the queue stays busy and
		// arrivals are spaced by the transmission time.
		assertEquals(0.0012, recorder.times.get(1) - recorder.times.get(0), 1e-9);
		// From 0.0117 s there is one arrival per 1.2 ms until 1 s: (int)(0.9883 / 0.0012) + 1 =
		// 823 + 1 = 824 messages.
		assertEquals((int) ((1 - 0.0117) / 0.0012) + 1, recorder.messages.size());
	}

	@Test
	void everyConstructorBuildsALinkWithItsRateAndDelay() {
		// Builds a QueuingEntity with a BoundedFIFOQDisc of 3000 for the constructors that take a
		// ready queue.
		Function<SimNode, QueuingEntity> queue = node -> {
			QueuingEntity entity = new QueuingEntity(node.createChildNode("Queue"));
			entity.setQDisc(new BoundedFIFOQDisc(node.createChildNode("Queue").createChildNode("QDisc"), 3000));
			return entity;
		};
		// The RED queue's own size of 3000 matches the 3000 passed to the constructor below; a
		// different size fails in queueChoicesAndTheirErrors.
		Parameters redQueue = new Parameters().set("M.Link.Queue", "ikr.protocolsupport.entities.queues.REDQueue")
				.set("M.Link.Queue.RedIPQDisc.MaxSizeInUnits", "3000");
		// Gives the delay as a constant LatencyPhaseDist of 0.01 s on top of the rate and delay
		// parameters.
		Parameters latency = linkParameters("M.Link").set("M.Link.LatencyPhaseDist", "ikr.simlib.distributions.continuous.ConstantDistribution")
				.set("M.Link.LatencyPhaseDist.Value", "0.01");
		Parameters derivedNoDrop = linkParameters("M.Link").set("M.Link." + QDISC + ".MaxNumberOfMessages", "10");
		// Every constructor gets 10 Mbit/s and 10 ms, directly, through parameters or through
		// prebuilt stages. The UnitPhase takes 8e-7 s per unit, which is 8 bits / 10e6 bit/s per
		// byte, so a 1500-byte message again takes 0.0012 s.
		@SuppressWarnings("unchecked")
		Function<SimNode, Link>[] constructors = new Function[] {
				node -> new Link((SimNode) node, 3000, 10, 0.01),
				node -> new Link((SimNode) node, 3000, 10, new ConstantDistribution(0.01)),
				node -> new Link((SimNode) node, redQueue, 3000, 10, 0.01),
				node -> new Link((SimNode) node, new Parameters(), 3000, 10, new ConstantDistribution(0.01)),
				node -> new Link((SimNode) node, latency),
				node -> new Link((SimNode) node, queue.apply((SimNode) node), new UnitPhase(Duration.fromSeconds(8e-7), ((SimNode) node).createChildNode("Rate")),
						new DInfiniteServer(Duration.fromSeconds(0.01), ((SimNode) node).createChildNode("Delay"))),
				node -> new Link((SimNode) node, queue.apply((SimNode) node), 10, 0.01),
				node -> new NoDropLink((SimNode) node, 3000, 10, 0.01),
				node -> new NoDropLink((SimNode) node, derivedNoDrop) };
		// An interval of 0.2 s and an end at 0.25 s give one message, which must arrive at 0.2 +
		// 0.0012 + 0.01 s whatever the constructor.
		for (int i = 0; i < constructors.length; i++) {
			Recorder recorder = run(constructors[i], 0.2, 0.25);
			assertEquals(0.2 + 0.0012 + 0.01, recorder.times.get(0), 1e-9, "constructor " + i);
		}
	}

	@Test
	void queueChoicesAndTheirErrors() {
		Link[] built = new Link[1];
		// Here the queue size in bytes is MaxNumberOfMessages times AssumedMTU, 100 × AssumedMTU.
		run(node -> built[0] = new NoDropLink(node, linkParameters("M.Link").set("M.Link." + QDISC + ".MaxNumberOfMessages", "100")), 1, 0.1);
		assertEquals(100 * NoDropLink.AssumedMTU, built[0].getQSize());
		// Same overload as the first test but for 0.5 s: (int)(0.4883 / 0.0012) + 1 = 406 + 1 =
		// 407 arrivals.
		Recorder overloaded = run(node -> new NoDropLink(node, 3000, 10, 0.01), 0.0005, 0.5);
		assertEquals((int) ((0.5 - 0.0117) / 0.0012) + 1, overloaded.messages.size());
		// With QueueSize -1 and a CoDel discipline the link reports -1 instead of a derived size.
		run(node -> built[0] = new Link(node, linkParameters("M.Link").set("M.Link.QueueSize", "-1")
				.set("M.Link." + QDISC, "ikr.protocolsupport.algorithms.queuingDisciplines.CoDelQDisc")), 1, 0.1);
		assertEquals(-1, built[0].getQSize());
		// Queue size 0 means a derived size: 2 × 0.005 s × 8e6 bit/s / 8 = 10000 bytes. Messages
		// sent at 0.1 s and 0.2 s each arrive 0.0015 + 0.005 s later, so both land before 0.25 s.
		Recorder derived = run(node -> built[0] = new Link(node, 0, 8, 0.005), 0.1, 0.25);
		assertEquals(10000, built[0].getQSize(), "2 x delay x rate");
		assertEquals(2, derived.messages.size());

		// A CoDelQueue combined with a BoundedFIFOQDisc fails with ParameterException.
		assertThrows(ParameterException.class, () -> run(node -> new Link(node, linkParameters("M.Link")
				.set("M.Link.Queue", "ikr.protocolsupport.entities.queues.CoDelQueue").set("M.Link." + QDISC, "ikr.simlib.algorithms.queuingDisciplines.BoundedFIFOQDisc")), 1, 0.1));
		// A RED size of 3000 against a queue size of 1000 passed to the constructor fails with
		// SimulationException.
		assertThrows(SimulationException.class, () -> run(node -> new Link(node, new Parameters().set("M.Link.Queue", "ikr.protocolsupport.entities.queues.REDQueue")
				.set("M.Link.Queue.RedIPQDisc.MaxSizeInUnits", "3000"), 1000, 10, 0.01), 1, 0.1));
		// CoDelQDisc without QueueSize -1 fails, unlike the run earlier in this test that sets it.
		assertThrows(ParameterException.class, () -> run(node -> new Link(node, linkParameters("M.Link")
				.set("M.Link." + QDISC, "ikr.protocolsupport.algorithms.queuingDisciplines.CoDelQDisc")), 1, 0.1));
		// A NoDropLink handed a ready QueuingEntity with a BoundedFIFOQDisc is refused while it is
		// being built, before any run.
		assertThrows(SimulationException.class, () -> new NoDropLink(new SimNode("N"), new QueuingEntity(new SimNode("Q")) {
			{
				setQDisc(new BoundedFIFOQDisc(new SimNode("D"), 3000));
			}
		}, 10, 0.01));
	}
}
