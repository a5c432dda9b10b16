/*
 * Checks the hub, the Ethernet switch, IPViewTranslator and the two demultiplexers. Source
 * entities send hand-built frames straight into input ports, and Recorder entities count what
 * comes out of the output ports. Results are checked right after sendMessage without running the
 * simulation, so these elements pass messages on within the send call. counts turns the recorders
 * into a digit string, one digit per port, which the assertions compare.
 */
package ikr.protocolsupport.entities.nodes;

import static ikr.protocolsupport.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.Models.Recorder;
import ikr.protocolsupport.Models.Source;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.messages.IPPacket;
import ikr.simlib.control.Simulation;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.OutputPort;

import java.net.InetAddress;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NetworkElementsTest {

	private static final byte[] MAC_A = { 2, 0, 0, 0, 0, 0xA };
	private static final byte[] MAC_B = { 2, 0, 0, 0, 0, 0xB };

	private SimNode root;
	/**
	 * Suffix for child node names, so each source and recorder under N gets a distinct name.
	 */
	private int entities = 0;

	@BeforeEach
	void newModel() {
		// A fresh Simulation for each test; no test runs it.
		new Simulation();
		root = new SimNode("N");
	}

	private Source sourceInto(InputPort port) {
		Source source = new Source(root.createChildNode("Source" + entities++));
		source.output.connect(port);
		return source;
	}

	private Recorder[] recordersAt(OutputPort... ports) {
		Recorder[] recorders = new Recorder[ports.length];
		for (int i = 0; i < ports.length; i++) {
			recorders[i] = new Recorder(root.createChildNode("Recorder" + entities++));
			ports[i].connect(recorders[i].getPortByName("input"));
		}
		return recorders;
	}

	/**
	 * One digit per recorder in port order, so "101" means ports 0 and 2 each got one message.
	 */
	private static String counts(Recorder[] recorders) {
		StringBuilder counts = new StringBuilder();
		for (Recorder recorder : recorders) {
			counts.append(recorder.messages.size());
		}
		return counts.toString();
	}

	private static EthernetFrame toIp(String destination) {
		return new EthernetFrame(ethernet(ipv4(0, UDP, "10.0.0.9", destination, new byte[8]), false, 0x0800));
	}

	/**
	 * The same IPv4 frame with the given destination and source MAC addresses, which the switch
	 * learns from.
	 */
	private static EthernetFrame between(byte[] destination, byte[] source) {
		EthernetFrame frame = toIp("10.0.0.2");
		frame.setDest(destination);
		frame.setSource(source);
		return frame;
	}

	@Test
	void hubForwardsToEveryOtherPortAndSwitchLearnsSourceAddresses() {
		Hub hub = new Hub(root.createChildNode("Hub"), 3);
		Recorder[] atHub = recordersAt(hub.getOutput(0), hub.getOutput(1), hub.getOutput(2));
		// From port 1 the hub copies the message to ports 0 and 2 but not back to port 1.
		sourceInto(hub.getInput(1)).output.sendMessage(new Message(5));
		assertEquals("101", counts(atHub));

		EthernetSwitch ethernetSwitch = new EthernetSwitch(root.createChildNode("Switch"), 3);
		Recorder[] atSwitch = recordersAt(ethernetSwitch.getOutput(0), ethernetSwitch.getOutput(1), ethernetSwitch.getOutput(2));
		Source port0 = sourceInto(ethernetSwitch.getInput(0));
		Source port2 = sourceInto(ethernetSwitch.getInput(2));
		port0.output.sendMessage(between(MAC_B, MAC_A));
		assertEquals("011", counts(atSwitch), "B unknown: flooded, not back to port 0");
		port2.output.sendMessage(between(MAC_A, MAC_B));
		assertEquals("111", counts(atSwitch), "A learned on port 0");
		port0.output.sendMessage(between(MAC_B, MAC_A));
		assertEquals("112", counts(atSwitch), "B learned on port 2");
		port0.output.sendMessage(between(MAC_A, MAC_B));
		assertEquals("112", counts(atSwitch), "B moved to port 0, where A is: filtered");
	}

	@Test
	void ipViewTranslatorWrapsUnwrapsOrPassesMessages() throws Exception {
		EthernetFrame frame = toIp("10.0.0.2");
		// restrictViewToIPPackets wraps the frame in an IPPacket and openViewToFullArray unwraps
		// an IPPacket back to its frame. noOp and null pass the message on unchanged.
		IPViewTranslator.operationMode[] modes = { IPViewTranslator.operationMode.restrictViewToIPPackets,
				IPViewTranslator.operationMode.openViewToFullArray, IPViewTranslator.operationMode.noOp, null };
		Message[] results = new Message[modes.length];
		for (int i = 0; i < modes.length; i++) {
			IPViewTranslator translator = new IPViewTranslator(root.createChildNode("Translator" + i), modes[i]);
			Recorder recorder = recordersAt(translator.getOutput())[0];
			// Only openViewToFullArray is given an IPPacket; the other modes get the plain frame.
			sourceInto(translator.getInput()).output.sendMessage(i == 1 ? new IPPacket(frame) : frame);
			results[i] = recorder.messages.get(0);
		}
		assertEquals(InetAddress.getByName("10.0.0.9"), ((IPPacket) results[0]).getSourceAddress());
		// The IPPacket reads its source address from the frame and keeps that same frame object as
		// its outermost message.
		assertSame(frame, ((IPPacket) results[0]).getOutmostMessage());
		assertSame(frame, results[1]);
		assertSame(frame, results[2]);
		assertSame(frame, results[3]);

		IPViewTranslator opening = new IPViewTranslator(root.createChildNode("Opening"), IPViewTranslator.operationMode.openViewToFullArray);
		// openViewToFullArray fails when given a plain frame instead of an IPPacket.
		assertThrows(RuntimeException.class, () -> sourceInto(opening.getInput()).output.sendMessage(frame));
	}

	@Test
	void staticIpDemultiplexerRoutesByTableDefaultAndMulticast() throws Exception {
		InetAddress[] table4 = { InetAddress.getByName("10.0.0.1"), InetAddress.getByName("10.0.0.2"), InetAddress.getByName("10.0.0.3") };
		// Three ports and one IPv4 address each, table index i for port i; the IPv6 table is null.
		StaticIPDemultiplexer demultiplexer = new StaticIPDemultiplexer(3, root.createChildNode("Demux"), table4, null, true);
		demultiplexer.setDefaultOutputPort(0);
		Recorder[] out = recordersAt(demultiplexer.getOutput(0), demultiplexer.getOutput(1), demultiplexer.getOutput(2));
		Source source = sourceInto(demultiplexer.getInput());
		source.output.sendMessage(toIp("10.0.0.2"));
		assertEquals("010", counts(out));
		source.output.sendMessage(toIp("224.0.0.5"));
		assertEquals("121", counts(out), "a multicast copy on every port");
		source.output.sendMessage(toIp("10.0.0.3"));
		assertEquals("122", counts(out));
		source.output.sendMessage(new EthernetFrame(ethernet(ipv6WithConex(0, "2001:db8::1", "2001:db8::2", 0x80, new byte[20]), false, 0x86DD)));
		assertEquals("222", counts(out), "IPv6 without a table goes to the default port");
		source.output.sendMessage(new EthernetFrame(ethernet(new byte[28], false, 0x0806)));
		assertEquals("322", counts(out), "non-IP goes to the default port");
		// An IPv4 address missing from the table throws even though a default port is set.
		assertThrows(SimulationException.class, () -> source.output.sendMessage(toIp("10.0.0.7")));

		InetAddress[] table6 = { InetAddress.getByName("2001:db8::1"), InetAddress.getByName("2001:db8::2") };
		// Built with no tables and no default port; only an IPv6 table is added afterwards.
		StaticIPDemultiplexer byIpv6 = new StaticIPDemultiplexer(2, root.createChildNode("Demux6"));
		byIpv6.setRoutingTable(null, table6);
		Recorder[] out6 = recordersAt(byIpv6.getOutput(0), byIpv6.getOutput(1));
		Source source6 = sourceInto(byIpv6.getInput());
		source6.output.sendMessage(new EthernetFrame(ethernet(ipv6WithConex(0, "2001:db8::1", "2001:db8::2", 0x80, new byte[20]), false, 0x86DD)));
		assertEquals("01", counts(out6));
		assertThrows(SimulationException.class, () -> source6.output.sendMessage(toIp("10.0.0.1")), "no IPv4 table and no default");
		assertTrue(assertThrows(SimulationException.class, () -> source6.output.sendMessage(new EthernetFrame(ethernet(new byte[28], false, 0x0806))))
				.getMessage().contains("non-IP packet but no default port"));

		// A three-address table with only two ports is accepted; a table shorter than the port
		// count is refused below.
		StaticIPDemultiplexer longerTable = new StaticIPDemultiplexer(2, root.createChildNode("Longer"), table4, null, true);
		Recorder[] outLonger = recordersAt(longerTable.getOutput(0), longerTable.getOutput(1));
		Source sourceLonger = sourceInto(longerTable.getInput());
		sourceLonger.output.sendMessage(toIp("224.0.0.5"));
		assertEquals("11", counts(outLonger), "a multicast copy on every port");
		EthernetFrame unicast = toIp("10.0.0.1");
		sourceLonger.output.sendMessage(unicast);
		// Unicast forwards the very same frame object.
		assertSame(unicast, outLonger[0].messages.get(1));
		assertThrows(SimulationException.class, () -> new StaticIPDemultiplexer(3, root.createChildNode("Short"), new InetAddress[] { table4[0] }, null, true));
	}

	@Test
	void messageClassificatorDemultiplexerGivesEachNewClassTheNextPort() {
		// Two ports and a classifier keyed on destination IP address.
		Parameters pars = new Parameters().set("N.Demux.NumberOfPorts", "2")
				.set("N.Demux.MessageClassificator", "ikr.protocolsupport.algorithms.messageclassificators.DstIPClassificator");
		MessageClassificatorDemultiplexer demultiplexer = new MessageClassificatorDemultiplexer(root.createChildNode("Demux"), pars);
		Recorder[] out = recordersAt(demultiplexer.getOutput(0), demultiplexer.getOutput(1));
		Source source = sourceInto(demultiplexer.getInput());
		source.output.sendMessage(toIp("10.0.0.5"));
		source.output.sendMessage(toIp("10.0.0.4"));
		source.output.sendMessage(toIp("10.0.0.5"));
		assertEquals("21", counts(out));
		// A third destination finds no port left and throws.
		assertThrows(SimulationException.class, () -> source.output.sendMessage(toIp("10.0.0.6")));
	}
}
