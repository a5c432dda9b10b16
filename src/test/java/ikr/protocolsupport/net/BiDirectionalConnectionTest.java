package ikr.protocolsupport.net;

import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.Models;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.control.Simulation;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.statistics.Statistic;
import ikr.simlib.statistics.sample.StdSampleStatistic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.hoststack.StandInStack;

class BiDirectionalConnectionTest {

	private static final String CONSTANT = "ikr.simlib.distributions.continuous.ConstantDistribution";
	/**
	 * Names of the application-layer rate statistics at the server and the client that
	 * Models.bytesAt reads.
	 */
	private static final String SERVER_BYTES = "B.Conn.Server.RateStatisticInBitPerSApplicationLayer";
	private static final String CLIENT_BYTES = "B.Conn.Client.RateStatisticInBitPerSApplicationLayer";

	@TempDir
	Path dir;

	/** Parameters for every kind: 5000-byte messages every 0.1 s, sending 0.2-0.3 s, ATBT trace from the file. */
	private static Parameters parameters(Path trace) {
		// The length distribution has Min equal to Max, so every message is exactly 5000 bytes.
		// Each traffic type reads only the keys it needs from this shared set.
		return new Parameters().set("B.Conn.Client", "0").set("B.Conn.Server", "1").set("B.Conn.MeterTransmissionTimes", "true")
				.set("B.Conn.Server.Port", "7000").set("B.Conn.Server.CongestionControl", "reno")
				.set("B.Conn.Client.IATDistributionInSeconds", CONSTANT).set("B.Conn.Client.IATDistributionInSeconds.Value", "0.1")
				.set("B.Conn.Client.DelayDistributionInSeconds", CONSTANT).set("B.Conn.Client.DelayDistributionInSeconds.Value", "0.1")
				.set("B.Conn.Client.LengthDistributionInByte", "ikr.simlib.distributions.discrete.DiscreteUniformDistribution")
				.set("B.Conn.Client.LengthDistributionInByte.Min", "5000").set("B.Conn.Client.LengthDistributionInByte.Max", "5000")
				.set("B.Conn.AtBtGeneratorClient.TraceFile", trace.toString())
				.set("B.Conn.Client.StartTimeInSeconds0", "0.2").set("B.Conn.Client.StopTimeInSeconds0", "0.3")
				.set("B.Conn.Client.DurationDistributionInSeconds", CONSTANT).set("B.Conn.Client.DurationDistributionInSeconds.Value", "0.05");
	}

	/** Runs one connection for 1 s; returns the bytes the server and the client endpoint received. */
	private static List<Double> run(Parameters pars, String serverClass) {
		// The Simulation must exist before the model, because its constructor resets the calendar,
		// control manager, statistics registry and random number generator that the connection
		// registers with.
		Simulation sim = new Simulation();
		Stack[] stacks = { new StandInStack("10.0.0.1"), new StandInStack("10.0.0.2") };
		BiDirectionalConnection connection = new BiDirectionalConnection(new SimNode("B").createChildNode("Conn"), pars, stacks);
		assertEquals(serverClass, connection.getServer().getClass().getSimpleName());
		// The port number comes from B.Conn.Server.Port.
		assertEquals(7000, connection.getServer().getListeningL4Socket(-1).getPort());
		// Probes are registered before the run so they can record during it. Each list holds one
		// entry per time given and is read after sim.run.
		List<Double> toServer = Models.bytesAt(SERVER_BYTES, 1);
		List<Double> toClient = Models.bytesAt(CLIENT_BYTES, 1);
		sim.run(PointInTime.fromSeconds(1));
		// Index 0 is the server side and index 1 is the client side.
		return Arrays.asList(toServer.get(0), toClient.get(0));
	}

	@Test
	void everyTrafficTypeBuildsItsEndpointsAndMovesData() throws Exception {
		// The last trace line, at 1.5 s, lies beyond the 1 s run.
		Path trace = Files.write(dir.resolve("trace.atbt"), Arrays.asList("0.1 x a=1000 0.01 b=2000 0.02 a=3000", "0.9 x a=500", "1.5 x a=1"));
		String[][] kinds = { { "Greedy", "GreedyConnectionEndpoint" }, { "Std", "GeneratorVolumeControlledConnectionEndpoint" },
				{ "GeneratorVolume", "GeneratorVolumeControlledConnectionEndpoint" },
				{ "GeneratorVolumeGeneratorIAT", "GeneratorVolumeControlledConnectionEndpoint" },
				{ "GeneratorVolumeGeneratorDelay", "GeneratorVolumeControlledConnectionEndpoint" },
				{ "AtBtParsing", "GeneratorVolumeControlledConnectionEndpoint" }, { "Parameters", "ParametersTimeControlledConnectionEndpoint" },
				{ "ParametersTime", "ParametersTimeControlledConnectionEndpoint" }, { "DistributionTime", "DistributionTimeControlledConnectionEndpoint" } };
		// Every kind must deliver bytes to the server. Endpoints whose class starts with
		// GeneratorVolume must also report metered transfer times with a mean above 1 ms.
		for (String[] kind : kinds) {
			List<Double> received = run(parameters(trace).set("B.Conn.TrafficType", kind[0]), kind[1]);
			assertTrue(received.get(0) > 0, kind[0]);
			if (kind[1].startsWith("GeneratorVolume")) {
				// The registry was cleared by this iteration's new Simulation, so this statistic
				// belongs to the current run only.
				StdSampleStatistic transferTimes = (StdSampleStatistic) Statistic.get("B.Conn.TransferTime");
				assertTrue(transferTimes.getCount() > 0 && transferTimes.getMean() > 0.001, kind[0]);
			}
		}
		// With only GeneratorType set, 45000 is nine 5000-byte messages reaching the server, and
		// nothing reaches the client.
		assertEquals(Arrays.asList(45000.0, 0.0), run(parameters(trace).set("B.Conn.GeneratorType", "Std"),
				"GeneratorVolumeControlledConnectionEndpoint"));
	}

	@Test
	void atBtTraceIsExchangedAsRequestsAndResponses() throws Exception {
		Path typed = Files.write(dir.resolve("typed.atbt"), Arrays.asList("0.1 x a=1000 0.01 b=2000 0.02 a=3000", "0.3 x a=500 0.01 a=600", "1.5 x a=1"));
		// Typed entries split by their letter: a goes to the server, 1000+3000+500+600=5100, and b
		// goes to the client, 2000.
		assertEquals(Arrays.asList(5100.0, 2000.0), run(parameters(typed).set("B.Conn.TrafficType", "AtBtParsing"),
				"GeneratorVolumeControlledConnectionEndpoint"));
		// Untyped entries alternate, starting at the server: 1000, 3000 and 500 reach the server
		// (4500), and 2000 reaches the client.
		Path untyped = Files.write(dir.resolve("untyped.atbt"), Arrays.asList("0.1 x 1000 0.01 2000 0.02 3000", "0.3 x 500", "1.5 x 1"));
		assertEquals(Arrays.asList(4500.0, 2000.0), run(parameters(untyped).set("B.Conn.TrafficType", "AtBtParsing"),
				"GeneratorVolumeControlledConnectionEndpoint"));
	}

	@SuppressWarnings("deprecation")
	@Test
	void deprecatedConstructorsSendGreedilyBetweenStartAndStop() {
		// Runs once sending one way and once sending both ways, starting at 0.1 s and stopping at
		// 0.2 s.
		for (boolean bothWays : new boolean[] { false, true }) {
			Simulation sim = new Simulation();
			new BiDirectionalConnection(new SimNode("B").createChildNode("Conn"), new StandInStack("10.0.0.1"),
					new StandInStack("10.0.0.2"), bothWays, PointInTime.fromSeconds(0.1), PointInTime.fromSeconds(0.2));
			List<Double> toServer = Models.bytesAt(SERVER_BYTES, 0.1, 0.15, 0.3, 0.5);
			List<Double> toClient = Models.bytesAt(CLIENT_BYTES, 0.5);
			sim.run(PointInTime.fromSeconds(0.5));
			assertEquals(0, toServer.get(0));
			assertTrue(toServer.get(1) > 0);
			// Equal counts at 0.3 s and 0.5 s show that nothing more arrived after the stop.
			assertEquals(toServer.get(2), toServer.get(3), "stopped at 0.2 s");
			// The client receives data only when the connection sends both ways.
			assertEquals(bothWays, toClient.get(0) > 0);
		}
	}
}
