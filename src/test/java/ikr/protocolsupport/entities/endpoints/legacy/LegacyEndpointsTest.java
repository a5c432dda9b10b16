package ikr.protocolsupport.entities.endpoints.legacy;

import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.Models;
import ikr.protocolsupport.Models.Recorder;
import ikr.protocolsupport.Models.Source;
import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.protocolsupport.tcpinterface.TCPInfo;
import ikr.simlib.control.Simulation;
import ikr.simlib.entities.Entity;
import ikr.simlib.entities.generators.StdGenerator;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.hoststack.StandInStack;

@SuppressWarnings("deprecation")
class LegacyEndpointsTest {

	@TempDir
	Path dir;

	private Simulation sim;
	private SimNode root;
	private StandInStack clientHost;
	private StandInStack serverHost;

	/**
	 * Also called inside loops, so each case starts with a new Simulation, root node and hosts.
	 */
	@BeforeEach
	void twoHosts() {
		sim = new Simulation();
		root = new SimNode("L");
		clientHost = new StandInStack("10.0.0.1");
		serverHost = new StandInStack("10.0.0.2");
	}

	@Test
	void eachGeneratedMessageArrivesWholeAtTheServerAsALengthPrefixedBlock() throws Exception {
		// Variant 0 closes each client connection when done and variant 1 leaves it open. Variant
		// 2 uses the logging client and still expects no socket left.
		for (int variant = 0; variant < 3; variant++) {
			boolean closeWhenDone = variant != 1;
			twoHosts();
			TCPServerSingleStream server = new TCPServerSingleStream(root.createChildNode("Server"), serverHost, 9000);
			Entity client = variant == 2
					? new LoggingTCPClientSingleStream(root.createChildNode("Client"), clientHost, 4096, "10.0.0.2", 9000)
					: new TCPClientSingleStream(root.createChildNode("Client"), clientHost, 4096, "10.0.0.2", 9000, closeWhenDone);
			long[] sent = { 0 };
			// Lengths 31000 to 35000 in steps of 1000, sent at 0.1 s intervals; by 0.55 s five
			// messages have been sent.
			StdGenerator generator = Models.generator(root, 0.1, () -> new Message(30000 + 1000 * ++sent[0]));
			generator.connect("output", client, "input");
			Recorder recorder = new Recorder(root.createChildNode("Recorder"));
			server.connect("output", recorder, "input");
			sim.run(PointInTime.fromSeconds(0.55));
			assertEquals(5, recorder.messages.size());
			for (int i = 0; i < 5; i++) {
				assertEquals(31000 + 1000 * i, recorder.messages.get(i).getLength());
			}
			// Left open, each of the five messages leaves its own client socket behind.
			assertEquals(closeWhenDone ? 0 : 5, clientHost.getSockets().size(), "client sockets left open");
		}

		// A 500000-byte message at 0.01 s is still being sent when a 1000-byte one follows at 0.02
		// s; both must reach the server.
		for (boolean logging : new boolean[] { false, true }) {
			twoHosts();
			TCPServerSingleStream server = new TCPServerSingleStream(root.createChildNode("Server"), serverHost, 9000);
			Entity client = logging ? new LoggingTCPClientSingleStream(root.createChildNode("Client"), clientHost, 4096, "10.0.0.2", 9000)
					: new TCPClientSingleStream(root.createChildNode("Client"), clientHost, 4096, "10.0.0.2", 9000);
			Source source = new Source(root.createChildNode("Source"));
			source.output.connect(client.getPortByName("input"));
			Recorder recorder = new Recorder(root.createChildNode("Recorder"));
			server.connect("output", recorder, "input");
			Calendar.getInstance().postEvent(() -> source.output.sendMessage(new Message(500000)), null, PointInTime.fromSeconds(0.01));
			Calendar.getInstance().postEvent(() -> source.output.sendMessage(new Message(1000)), null, PointInTime.fromSeconds(0.02));
			sim.run(PointInTime.fromSeconds(0.5));
			assertEquals(2, recorder.messages.size(), "a flow that starts while another is sent has its own connection");
		}

		twoHosts();
		// No endpoint classes here. The server socket reads into the reader on each wakeup until
		// the reader reports a complete block, and the client writes one block straight to its
		// socket.
		NetStreamSocketReader reader = new NetStreamSocketReader();
		serverHost.createListeningL4Socket(9000, socket -> socket.registerWakeupCallbackForSocketLifetime(() -> {
			if (!reader.isComplete()) {
				reader.read(socket);
			}
		}), null, Stack.NetworkProtocol.IPv4, FiveTuple.TransportProtocol.TCP);
		ConnectableL4Socket socket = clientHost.createClientL4Socket(InetAddress.getByName("10.0.0.2"), 9000, FiveTuple.TransportProtocol.TCP);
		// 13 payload bytes; the reader must return exactly these bytes as a message of length 13.
		new NetStreamSocketWriter(socket, 1000, true).write("hello, server".getBytes());
		sim.run(PointInTime.fromSeconds(0.1));
		assertTrue(reader.isComplete());
		assertArrayEquals("hello, server".getBytes(), reader.getPayload());
		assertEquals(13, reader.getMessage().getLength());
	}

	@Test
	void greedyClientsAndServersMoveDataAndTraceTheCongestionWindow() {
		// A third host carries the multi-stream server on port 9002. It is used by two clients:
		// late, which starts at 0.1 s, and logging, which runs on the server host and gets a
		// 500000-byte message every 0.2 s.
		StandInStack multiHost = new StandInStack("10.0.0.3");
		GreedyTCPServerSingleStream server = new GreedyTCPServerSingleStream(root.createChildNode("Server"), serverHost, 9001,
				Stack.NetworkProtocol.IPv4, true, 8192);
		GreedyTCPClientSingleStream client = new GreedyTCPClientSingleStream(root.createChildNode("Client"), clientHost, true, 8192, "10.0.0.2", 9001);
		new GreedyTCPServerMultiStream(root.createChildNode("Multi"), multiHost, 9002);
		GreedyStartTCPClientSingleStream late = new GreedyStartTCPClientSingleStream(root.createChildNode("Late"), clientHost, 8192,
				"10.0.0.3", 9002, PointInTime.fromSeconds(0.1));
		LoggingTCPClientSingleStream logging = new LoggingTCPClientSingleStream(root.createChildNode("Logging"), serverHost, 8192, "10.0.0.3", 9002);
		StdGenerator generator = Models.generator(root, 0.2, () -> new Message(500000));
		generator.connect("output", logging, "input");
		Path[] traces = { dir.resolve("client.csv"), dir.resolve("late.csv"), dir.resolve("logging.csv") };
		client.setLineWriter(new LineWriter(traces[0].toString()));
		late.setLineWriter(new LineWriter(traces[1].toString()));
		logging.setLineWriter(new LineWriter(traces[2].toString()));
		// The multi-stream server is sampled at 0.09 s, before either of its clients starts.
		List<Double> toServer = Models.bytesAt("L.Server.RateStatistic", 0.5);
		List<Double> toMulti = Models.bytesAt("L.Multi.RateStatistic", 0.09, 0.19, 0.5);
		sim.run(PointInTime.fromSeconds(0.5));

		assertTrue(toServer.get(0) > 1e5);
		// The server's snd_cwnd, parsed from TCP info, is above the 10 that the traces start with,
		// so the server sends data as well.
		assertTrue(Integer.parseInt(new TCPInfo(server.getSocket().getSockOpt(6, 11, 104)).getMember("snd_cwnd")) > 10, "the server writes back");
		assertEquals(0, toMulti.get(0));
		// Between 0.19 s and 0.5 s the multi-stream server's statistic grows by more than 500000 /
		// 8 = 62500, so traffic from both clients arrives.
		assertTrue(toMulti.get(1) > 0 && toMulti.get(2) > toMulti.get(1) + 500000 / 8, "both clients reach the multi-stream server");

		List<String> clientTrace = Models.lines(traces[0]);
		// The client trace has 500 lines, starting at 0.002 s with window 10. Its last line is at
		// the 0.5 s end and shows the window that getStatus reports.
		assertEquals(500, clientTrace.size());
		assertEquals("0.002000;10", clientTrace.get(0));
		assertEquals("0.500000;" + client.getStatus("cwnd"), clientTrace.get(clientTrace.size() - 1));
		// The late client's trace begins 2 ms after its 0.1 s start.
		assertEquals("0.102000;10", Models.lines(traces[1]).get(0));
		List<String> loggingTrace = Models.lines(traces[2]);
		// The logging client writes a header line first, then its first entry 2 ms after the first
		// message at 0.2 s.
		assertEquals("# timestamp;cwnd", loggingTrace.get(0));
		assertEquals("0.202000;10", loggingTrace.get(1));
		// All times share one fixed format, so string comparison orders them; a last line after
		// 0.402 s comes from the flow started at 0.4 s.
		assertTrue(loggingTrace.get(loggingTrace.size() - 1).compareTo("0.402") > 0, "the second flow's connection is traced");
	}

	@Test
	void oldEndpointListensConnectsReadsAndWritesGreedily() {
		// Both ends use the same class; the server must listen before the client connects.
		BidirectionalConnectionEndpoint_old server = new BidirectionalConnectionEndpoint_old(root.createChildNode("Server"), serverHost);
		BidirectionalConnectionEndpoint_old client = new BidirectionalConnectionEndpoint_old(root.createChildNode("Client"), clientHost);
		server.createListeningTCPSocket();
		client.connect(server);
		List<Double> toServer = Models.bytesAt("L.Server.RateStatistic", 0.2);
		List<Double> toClient = Models.bytesAt("L.Client.RateStatistic", 0.2);
		sim.run(PointInTime.fromSeconds(0.2));
		// After 0.2 s, samples multiplied by 8 must exceed 1e6 in each direction.
		assertTrue(toClient.get(0) * 8 > 1e6, "the server writes greedily and the client reads");
		assertTrue(toServer.get(0) * 8 > 1e6, "the client writes greedily and the server reads");
		// InetAddress.toString prints host name, a slash and the address; no host name is set
		// here.
		assertEquals("/10.0.0.2", server.getIPAddress().toString());
	}
}
