package ikr.protocolsupport.entities.endpoints;

import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.Models;
import ikr.protocolsupport.Models.Recorder;
import ikr.protocolsupport.Models.Source;
import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.control.Simulation;
import ikr.simlib.entities.generators.StdGenerator;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.hoststack.StandInSocket;
import standin.hoststack.StandInStack;

class ConnectionEndpointsTest {

	/**
	 * Class name for the constant distribution, used so that start intervals and durations are
	 * fixed and sample times can be placed around them.
	 */
	private static final String CONSTANT = "ikr.simlib.distributions.continuous.ConstantDistribution";
	/**
	 * Statistic keys under C.Server and C.Client; they must match the node names the endpoints are
	 * created on.
	 */
	private static final String SERVER_BYTES = "C.Server.RateStatisticInBitPerSApplicationLayer";
	private static final String CLIENT_BYTES = "C.Client.RateStatisticInBitPerSApplicationLayer";

	@TempDir
	Path dir;

	private Simulation sim;
	private SimNode root;
	private StandInStack clientHost;
	private StandInStack serverHost;

	/**
	 * Runs before each test. Tests also call it to start over with a new Simulation, root node and
	 * pair of hosts, so each case in a loop begins with hosts that hold no sockets.
	 */
	@BeforeEach
	void twoHosts() {
		sim = new Simulation();
		root = new SimNode("C");
		clientHost = new StandInStack("10.0.0.1");
		serverHost = new StandInStack("10.0.0.2");
	}

	/**
	 * Reads option (level, name) from the first socket on the host that has a five-tuple, so
	 * sockets without one are skipped. It returns the option's bytes in Arrays.toString form, null
	 * when the stack returns no value, or "no connected socket".
	 */
	private static String option(StandInStack host, int level, int name) {
		for (StandInSocket socket : host.getSockets()) {
			if (socket.getFiveTuple() != null) {
				ByteBuffer value = socket.getSockOpt(level, name, 16);
				return value == null ? null : Arrays.toString(Arrays.copyOf(value.array(), value.remaining()));
			}
		}
		return "no connected socket";
	}

	/**
	 * Formats text the same way as option, so a congestion-control name can be compared with a
	 * socket option's bytes.
	 */
	private static String ascii(String text) {
		return Arrays.toString(text.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void greedyEndpointsSendAsFastAsTheStackTakesDataOneWayOrBoth() {
		// With bothWays false only the client sends; with true the server must send back as well.
		for (boolean bothWays : new boolean[] { false, true }) {
			twoHosts();
			// The server asks for reno and the client for cubic; the checks below look for each
			// name in the option read from that host's socket.
			GreedyConnectionEndpoint server = GreedyConnectionEndpoint.createServer(root.createChildNode("Server"), serverHost, false, null, null, null, "reno");
			GreedyConnectionEndpoint.createClient(root.createChildNode("Client"), clientHost, server, bothWays, "cubic");
			// Each list is sampled once at 0.5 s; more than 1e6 counts as sending as fast as the
			// stack allows.
			List<Double> toServer = Models.bytesAt(SERVER_BYTES, 0.5);
			List<Double> toClient = Models.bytesAt(CLIENT_BYTES, 0.5);
			sim.run(PointInTime.fromSeconds(0.5));
			assertTrue(toServer.get(0) > 1e6, "to the server: " + toServer);
			assertEquals(bothWays, toClient.get(0) > 1e6, "to the client: " + toClient);
			assertEquals(ascii("reno"), option(serverHost, 6, 13));
			assertEquals(ascii("cubic"), option(clientHost, 6, 13));
		}
	}

	@Test
	void parametersTimeControlledEndpointsSendFromEachStartToItsStopWithTheirSocketOptions() {
		// The client starts at 0.1 s, stops at 0.2 s and starts again at 0.4 s with no further
		// stop time; ImmediateClose is set on both sides.
		Parameters pars = new Parameters().set("C.Client.StartTimeInSeconds0", "0.1").set("C.Client.StopTimeInSeconds0", "0.2")
				.set("C.Client.StartTimeInSeconds1", "0.4").set("C.Client.ImmediateClose", "true").set("C.Server.ImmediateClose", "true");
		ParametersTimeControlledConnectionEndpoint server = ParametersTimeControlledConnectionEndpoint.createServer(
				root.createChildNode("Server"), serverHost, null, null, 5001, "vegas", pars);
		ParametersTimeControlledConnectionEndpoint.createClient(root.createChildNode("Client"), clientHost, server, "bbr", pars);
		// The samples straddle each switch. 0.09 s is before the first start and 0.15 s is while
		// sending. 0.25 s and 0.35 s fall between the stop and the restart. 0.45 s and 0.55 s fall
		// in the second run.
		List<Double> bytes = Models.bytesAt(SERVER_BYTES, 0.09, 0.15, 0.25, 0.35, 0.45, 0.55);
		sim.run(PointInTime.fromSeconds(0.6));
		assertEquals(0, bytes.get(0));
		assertTrue(bytes.get(1) > 0);
		assertEquals(bytes.get(2), bytes.get(3), "stopped at 0.2 s");
		assertTrue(bytes.get(4) > bytes.get(3) && bytes.get(5) > bytes.get(4), "started again at 0.4 s, no stop");
		assertEquals(ascii("vegas"), option(serverHost, 6, 13));
		assertEquals(ascii("bbr"), option(clientHost, 6, 13));
		// With ImmediateClose true, both hosts hold this 8-byte value for the option at level 1,
		// name 13.
		assertEquals("[0, 0, 0, 1, 0, 0, 0, 0]", option(serverHost, 1, 13));
		assertEquals("[0, 0, 0, 1, 0, 0, 0, 0]", option(clientHost, 1, 13));
	}

	@Test
	void distributionTimeControlledEndpointsStartEveryIatAndSendForADuration() {
		// Constant distributions make a start every 0.2 s, the first at 0.2 s, each lasting 0.05
		// s.
		Parameters pars = new Parameters().set("C.Client.IATDistributionInSeconds", CONSTANT).set("C.Client.IATDistributionInSeconds.Value", "0.2")
				.set("C.Client.DurationDistributionInSeconds", CONSTANT).set("C.Client.DurationDistributionInSeconds.Value", "0.05");
		DistributionTimeControlledConnectionEndpoint server = DistributionTimeControlledConnectionEndpoint.createServer(
				root.createChildNode("Server"), serverHost, null, null, null, null, pars);
		DistributionTimeControlledConnectionEndpoint.createClient(root.createChildNode("Client"), clientHost, server, null, pars);
		// 0.19 s is before the first start and 0.23 s is inside the 0.2–0.25 s burst. 0.3 s and
		// 0.39 s fall in the gap. 0.43 s is inside the next burst from 0.4 s.
		List<Double> bytes = Models.bytesAt(SERVER_BYTES, 0.19, 0.23, 0.3, 0.39, 0.43);
		sim.run(PointInTime.fromSeconds(0.45));
		assertEquals(0, bytes.get(0));
		assertTrue(bytes.get(1) > 0);
		assertEquals(bytes.get(2), bytes.get(3), "stopped after 0.05 s");
		assertTrue(bytes.get(4) > bytes.get(3), "started again 0.2 s later");
	}

	@Test
	void volumeControlledEndpointsDeliverWholeMessagesOverOneOrOneConnectionPerMessage() {
		// Two objects of 100000 bytes each, started at 0.1 s and 0.3 s.
		Parameters pars = new Parameters().set("C.Client.StartTimeInSeconds0", "0.1").set("C.Client.StartTimeInSeconds1", "0.3")
				.set("C.Client.ObjectLength", "100000");
		VolumeControlledConnectionEndpoint server = VolumeControlledConnectionEndpoint.createServer(root.createChildNode("Server"),
				serverHost, false, false, null, null, 8080, null);
		// Flags true, true here against false, true in the next case; with these the client host
		// ends with no socket left.
		new ParametersVolumeControlledConnectionEndpoint(root.createChildNode("Client"), clientHost, null, server, true, true, null, null, null, "cubic", pars);
		List<Double> bytes = Models.bytesAt(SERVER_BYTES, 0.2, 1);
		sim.run(PointInTime.fromSeconds(1));
		// The samples equal the bytes delivered: 100000 after the first object, 200000 after both.
		assertEquals(Arrays.asList(100000.0, 200000.0), bytes);
		assertEquals(0, clientHost.getSockets().size(), "each connection closed when done");

		twoHosts();
		// The second start now comes 1 ms after the first, while the first object is still being
		// sent.
		pars.set("C.Client.StartTimeInSeconds1", "0.101");
		server = VolumeControlledConnectionEndpoint.createServer(root.createChildNode("Server"), serverHost, false, false, null, null, 8080, null);
		new ParametersVolumeControlledConnectionEndpoint(root.createChildNode("Client"), clientHost, null, server, false, true, null, null, null, null, pars);
		bytes = Models.bytesAt(SERVER_BYTES, 1);
		sim.run(PointInTime.fromSeconds(1));
		assertEquals(List.of(200000.0), bytes, "the message queued behind the first is sent before the connection closes");

		twoHosts();
		server = VolumeControlledConnectionEndpoint.createServer(root.createChildNode("Server"), serverHost, false, false, null, null, 8080, null);
		// Without parameters there is no ObjectLength and no start time, so the client sends one
		// message without end from time 0.
		new ParametersVolumeControlledConnectionEndpoint(root.createChildNode("Client"), clientHost, null, server, false, true, null, null, null, null, new Parameters());
		bytes = Models.bytesAt(SERVER_BYTES, 0.1);
		sim.run(PointInTime.fromSeconds(0.1));
		assertTrue(bytes.get(0) > 1e6, "without ObjectLength one endless message from 0 s: " + bytes);

		// Five generated messages of 10000 × n bytes, sent at n × 0.1 s, must come out of the
		// server whole and in order. This must hold with one connection per message and with one
		// shared connection.
		for (boolean connectionPerMessage : new boolean[] { false, true }) {
			twoHosts();
			GeneratorVolumeControlledConnectionEndpoint generatorServer = GeneratorVolumeControlledConnectionEndpoint.createServer(
					root.createChildNode("Server"), serverHost, connectionPerMessage, connectionPerMessage, null, null, null, null);
			GeneratorVolumeControlledConnectionEndpoint client = GeneratorVolumeControlledConnectionEndpoint.createClient(
					root.createChildNode("Client"), clientHost, generatorServer, connectionPerMessage, connectionPerMessage, null);
			// The counter sits in an array so the message supplier can increment it, giving
			// lengths 10000, 20000 and so on.
			long[] sent = { 0 };
			StdGenerator generator = Models.generator(root, 0.1, () -> new Message(10000 * ++sent[0]));
			generator.connect("output", client, "input");
			Recorder recorder = new Recorder(root.createChildNode("Recorder"));
			generatorServer.connect("output", recorder, "input");
			sim.run(PointInTime.fromSeconds(0.55));
			assertEquals(5, recorder.messages.size());
			for (int i = 0; i < 5; i++) {
				assertEquals(10000 * (i + 1), recorder.messages.get(i).getLength());
			}
			// Per-message connections are all closed by 0.55 s; otherwise the one shared
			// connection stays open.
			assertEquals(connectionPerMessage ? 0 : 1, clientHost.getSockets().size());
		}

		twoHosts();
		GeneratorVolumeControlledConnectionEndpoint generatorServer = GeneratorVolumeControlledConnectionEndpoint.createServer(
				root.createChildNode("Server"), serverHost, false, false, null, null, null, null);
		GeneratorVolumeControlledConnectionEndpoint client = GeneratorVolumeControlledConnectionEndpoint.createClient(
				root.createChildNode("Client"), clientHost, generatorServer, false, false, null);
		// Source lets the test send at a chosen instant. One event at 0.1 s sends a 100000-byte
		// message followed by four small ones, all of which must come out in order.
		Source source = new Source(root.createChildNode("Source"));
		source.output.connect(client.getPortByName("input"));
		Recorder recorder = new Recorder(root.createChildNode("Recorder"));
		generatorServer.connect("output", recorder, "input");
		Calendar.getInstance().postEvent(() -> {
			for (int length : new int[] { 100000, 500, 600, 700, 800 }) {
				source.output.sendMessage(new Message(length));
			}
		}, null, PointInTime.fromSeconds(0.1));
		sim.run(PointInTime.fromSeconds(1));
		assertEquals(Arrays.asList(100000L, 500L, 600L, 700L, 800L), recorder.messages.stream().map(Message::getLength).toList(),
				"messages sharing a segment all come out");
	}

	@Test
	void statusReadsTcpInfoOfEverySocket() {
		// The client does not ask for two-way sending, so only it sends and the server only
		// receives.
		GreedyConnectionEndpoint server = GreedyConnectionEndpoint.createServer(root.createChildNode("Server"), serverHost, false, null, null, null, null);
		GreedyConnectionEndpoint client = GreedyConnectionEndpoint.createClient(root.createChildNode("Client"), clientHost, server, false, null);
		// The server's congestion window is written to a CSV file in the temporary directory as
		// time;cwnd lines.
		Path trace = dir.resolve("server.csv");
		server.setLineWriter(new LineWriter(trace.toString()));
		// Before the run there is no connection yet, and oneCwnd reads 0.
		assertEquals("0", client.getStatus("oneCwnd"));
		sim.run(PointInTime.fromSeconds(0.5));
		// Without an argument getStatus gives the client's congestion window as an integer string;
		// it exceeds 10 after 0.5 s of greedy sending.
		String cwnd = client.getStatus();
		assertTrue(Integer.parseInt(cwnd) > 10, "the window grew: " + cwnd);
		// Several TCP info fields can be asked for at once, separated by ';', and come back in the
		// same order; snd_ssthresh is still 2147483647, Integer.MAX_VALUE.
		assertEquals(cwnd + ";2147483647", client.getStatus("snd_cwnd;snd_ssthresh"));
		assertEquals(cwnd, client.getStatus("oneCwnd"));
		// The receiving server's window stays at 10, the same value its first trace line at 0.003
		// s shows.
		assertEquals("10", server.getStatus("snd_cwnd"));
		assertEquals("0.003000;10", Models.lines(trace).get(0));
	}

	@Test
	void refusesConnectionsAndSocketsThatCannotBe() {
		// listening is a server on port 7000; notListening is a client endpoint on the same host
		// with no server, so it has no listening socket.
		TimeControlledConnectionEndpoint listening = TimeControlledConnectionEndpoint.createServer(root.createChildNode("Server"),
				serverHost, false, null, null, 7000, null);
		TimeControlledConnectionEndpoint notListening = TimeControlledConnectionEndpoint.createClient(root.createChildNode("Other"),
				serverHost, null, false, null);
		TimeControlledConnectionEndpoint client = TimeControlledConnectionEndpoint.createClient(root.createChildNode("Client"),
				clientHost, listening, false, null);
		// Connecting to an endpoint that has no listening socket fails.
		assertThrows(SimulationException.class, () -> client.connectAndGreedilySendto(notListening));
		assertThrows(SimulationException.class, () -> notListening.getListeningL4Socket(7000));
		// Lookups on the listening server fail for IPv6, for UDP and for port 7001. Port 7000 over
		// IPv4 returns the listening socket itself.
		assertThrows(SimulationException.class, () -> listening.getListeningL4Socket(7000, Stack.NetworkProtocol.IPv6));
		assertThrows(SimulationException.class, () -> listening.getListeningL4Socket(7000, null, FiveTuple.TransportProtocol.UDP));
		assertThrows(SimulationException.class, () -> listening.getListeningL4Socket(7001));
		assertSame(listening.getListeningSocket(), listening.getListeningL4Socket(7000, Stack.NetworkProtocol.IPv4));
		// A volume client built with no server; sending on it fails.
		VolumeControlledConnectionEndpoint noServer = VolumeControlledConnectionEndpoint.createClient(root.createChildNode("Volume"),
				clientHost, null, false, false, null);
		assertThrows(SimulationException.class, () -> noServer.send(new Message(10)));
	}
}
