/*
 * Drives the generator classes one at a time and compares recorded send times and message lengths
 * with expected values. wire places a generator on node G.Gen, connects it to a Recorder and
 * activates it. File-driven generators read text written into a temporary directory and must throw
 * once their input runs out. AtBtMessage is checked on its own, stepping through its lengths,
 * transmit times and types.
 */
package ikr.protocolsupport.entities.generators;

import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.Models.Recorder;
import ikr.protocolsupport.messages.AppDataMessage;
import ikr.protocolsupport.messages.AtBtMessage;
import ikr.simlib.control.Simulation;
import ikr.simlib.control.simulationcontrol.callbacks.SimulationControlManager;
import ikr.simlib.entities.generators.Generator;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratorsTest {

	private static final String CONSTANT = "ikr.simlib.distributions.continuous.ConstantDistribution";

	@TempDir
	Path dir;

	/**
	 * Set by wire, so each test runs the Simulation its generator was built in.
	 */
	private Simulation sim;

	/** Builds the generator on node G.Gen, connects it to a recorder and activates it. */
	private Recorder wire(Function<SimNode, Generator> generator) {
		sim = new Simulation();
		SimNode root = new SimNode("G");
		Generator built = generator.apply(root.createChildNode("Gen"));
		Recorder recorder = new Recorder(root.createChildNode("Recorder"));
		built.connect("output", recorder, "input");
		built.activate();
		return recorder;
	}

	@Test
	void greedyGeneratorSendsOneMessageOfLengthMinusOneAtTheStart() {
		Recorder recorder = wire(GreedyGenerator::new);
		sim.run(PointInTime.fromSeconds(1));
		// Only one message, at time 0, even though the run lasts 1 s.
		assertEquals(Arrays.asList(0.0), recorder.times);
		assertEquals(-1, recorder.messages.get(0).getLength());

		sim = new Simulation();
		SimNode root = new SimNode("G");
		// Built by hand instead of through wire, so activate is not called on it.
		GreedyGenerator deactivated = new GreedyGenerator(root.createChildNode("Gen"));
		Recorder none = new Recorder(root.createChildNode("Recorder"));
		deactivated.connect("output", none, "input");
		// The start-of-simulation callback deactivates the generator before its first event fires.
		SimulationControlManager.getInstance().registerStartSimulationCallback(started -> deactivated.setActivated(false));
		sim.run(PointInTime.fromSeconds(1));
		assertTrue(none.messages.isEmpty(), "deactivated before its first event");
	}

	@Test
	void delayBasedGeneratorSendsASampledDelayAfterEachMessageAtItsSink() {
		// A constant 0.25 s delay and a uniform length range of 100..100, so every message is 100
		// bytes long.
		Parameters pars = new Parameters().set("G.Gen.DelayDist", CONSTANT).set("G.Gen.DelayDist.Value", "0.25")
				.set("G.Gen.LengthDist", "ikr.simlib.distributions.discrete.DiscreteUniformDistribution")
				.set("G.Gen.LengthDist.Min", "100").set("G.Gen.LengthDist.Max", "100");
		DelayBasedGenerator[] generator = new DelayBasedGenerator[1];
		Recorder recorder = wire(node -> generator[0] = DelayBasedGenerator.createInstance(node, pars));
		// The recorder's input is also the sink, so each next message follows 0.25 s after an
		// arrival there, giving 0.25, 0.5, 0.75 and 1.0 s.
		generator[0].attachSink(recorder.getPortByName("input"));
		sim.run(PointInTime.fromSeconds(1));
		assertEquals(Arrays.asList(0.25, 0.5, 0.75, 1.0), recorder.times);
		assertEquals(100, recorder.messages.get(3).getLength());
	}

	@Test
	void lineParsingGeneratorSendsEachLineSpacedByTheIat() throws Exception {
		// Three lines, the middle one empty.
		Path file = Files.write(dir.resolve("lines.txt"), Arrays.asList("first line", "", "third"));
		Parameters pars = new Parameters().set("G.Gen.TransactionIATDist", CONSTANT).set("G.Gen.TransactionIATDist.Value", "0.1")
				.set("G.Gen.FileName", file.toString());
		Recorder recorder = wire(node -> LineParsingGenerator.createInstance(node, pars));
		// Messages go out at 0.1, 0.2 and 0.3 s; reading past the last line throws, which ends the
		// run.
		assertThrows(SimulationException.class, () -> sim.run(PointInTime.fromSeconds(1)), "end of the file");
		assertEquals(Arrays.asList(0.1, 0.2, 0.3), recorder.times);
		assertArrayEquals("first line".getBytes(), ((AppDataMessage) recorder.messages.get(0)).getCopy());
		// The empty line gives a message of length 0.
		assertEquals(0, recorder.messages.get(1).getLength());
	}

	@Test
	void atBtParsingGeneratorSendsTheTraceAtItsTimesScaledOrByTheIat() throws Exception {
		// Each line holds a time, a second field and a first length, optionally followed by
		// transmit-time and length pairs, some tagged with a type such as a=. The last line has no
		// length, which the generator rejects as too short.
		Path trace = Files.write(dir.resolve("trace.atbt"), Arrays.asList("0.5 x 100 a=0.2 200 b=0.1 300", "1.0 x 400 0.3 500", "1.5 x 600", "3.0 x"));
		// Three settings: times taken from the file, file times doubled by
		// ArrivalTimeScalingFactor 2, and file times replaced by a constant 0.05 s interval.
		String[][] settings = { {}, { "ArrivalTimeScalingFactor", "2" }, { "TransactionIATDist", CONSTANT, "TransactionIATDist.Value", "0.05" } };
		double[][] times = { { 0.5, 1.0, 1.5 }, { 1.0, 2.0, 3.0 }, { 0.05, 0.1, 0.15 } };
		for (int i = 0; i < settings.length; i++) {
			Parameters pars = new Parameters().set("G.Gen.TraceFile", trace.toString());
			for (int j = 0; j < settings[i].length; j += 2) {
				pars.set("G.Gen." + settings[i][j], settings[i][j + 1]);
			}
			Recorder recorder = wire(node -> AtBtParsingGenerator.createInstance(node, pars));
			SimulationException tooShort = assertThrows(SimulationException.class, () -> sim.run(PointInTime.fromSeconds(10)));
			assertTrue(tooShort.getMessage().contains("too short"), tooShort.getMessage());
			for (int k = 0; k < 3; k++) {
				assertEquals(times[i][k], recorder.times.get(k), 1e-9, "setting " + i);
			}
			// The message length is the first length on each line: 100, 400 and 600.
			assertEquals(Arrays.asList(100L, 400L, 600L), Arrays.asList(recorder.messages.get(0).getLength(),
					recorder.messages.get(1).getLength(), recorder.messages.get(2).getLength()));
		}

		// A one-line trace gives one message, then the end of the trace throws.
		Files.write(trace, Arrays.asList("0.5 x 100"));
		Recorder recorder = wire(node -> new AtBtParsingGenerator(node, trace.toString()));
		assertThrows(SimulationException.class, () -> sim.run(PointInTime.fromSeconds(10)), "end of the trace");
		assertEquals(1, recorder.messages.size());
		// setOffset(0) on a newly built generator throws.
		assertThrows(SimulationException.class, () -> new AtBtParsingGenerator(new SimNode("A"), trace.toString()).setOffset(0));
	}

	@Test
	void atBtMessageStepsThroughLengthsAndOffsets() {
		// Lengths and transmit times alternate in the first array; the types array lines up with
		// it, with null at the transmit-time positions.
		AtBtMessage message = new AtBtMessage(new double[] { 100, 0.2, 200, 0.1, 300 }, new String[] { "a", null, "a", null, "b" });
		assertEquals(100, message.getLength());
		assertTrue(message.hasNext());
		assertTrue(message.next());
		assertEquals(200, message.getLength());
		assertEquals(0.2, message.getTransmitTime().toSeconds(), 1e-12);
		// 200 has type a, the same as 100 before it.
		assertTrue(message.isThisSameTypeThanPrevious());
		assertTrue(message.next());
		assertEquals(300, message.getLength());
		// 300 has type b, unlike the a before it.
		assertFalse(message.isThisSameTypeThanPrevious());
		assertTrue(message.isLast());
		assertFalse(message.hasNext());
		assertFalse(message.next());
	}
}
