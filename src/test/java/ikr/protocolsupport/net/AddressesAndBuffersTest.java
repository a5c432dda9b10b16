/*
 * Checks address and buffer helpers. FiveTuple.getFiv reads five-tuples from frames, and
 * getPeerFiveTuple and equalsIfNull compare or reverse them. MACAddress parses and prints
 * addresses, and MacAddressAllocation hands them out. ByteArray joins byte chunks. Data messages
 * check length, copies, ordering and formatting.
 */
package ikr.protocolsupport.net;

import static ikr.protocolsupport.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.messages.AnnotatedDataMessage;
import ikr.protocolsupport.messages.AppDataMessage;
import ikr.protocolsupport.messages.AppDataMessageFactory;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.net.FiveTuple.TransportProtocol;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class AddressesAndBuffersTest {

	@Test
	void fiveTuplesFromPacketsAndTheirMatchingRules() throws Exception {
		InetAddress a = InetAddress.getByName("10.0.0.1");
		InetAddress b = InetAddress.getByName("10.0.0.2");
		// getFiv reads protocol, addresses and ports from the IP and transport headers inside the
		// frame.
		FiveTuple tcp = FiveTuple.getFiv(tcpFrame("10.0.0.1", "10.0.0.2", 5000, 80, 1, 1, ACK, 0));
		assertEquals(new FiveTuple(TransportProtocol.TCP, a, b, 5000, 80), tcp);
		// The peer tuple swaps addresses and ports and keeps the protocol.
		assertEquals(new FiveTuple(TransportProtocol.TCP, b, a, 80, 5000), tcp.getPeerFiveTuple());
		EthernetFrame udpFrame = new EthernetFrame(ethernet(ipv4(0, UDP, "10.0.0.1", "10.0.0.2", udp(53, 5353, new byte[0])), false, 0x0800));
		assertEquals(new FiveTuple(TransportProtocol.UDP, a, b, 53, 5353), FiveTuple.getFiv(udpFrame));
		// Protocol 1 is neither TCP nor UDP, so the tuple gets a null protocol and zero ports; a
		// non-IP frame gives no tuple at all.
		EthernetFrame icmp = new EthernetFrame(ethernet(ipv4(0, 1, "10.0.0.1", "10.0.0.2", new byte[8]), false, 0x0800));
		assertEquals(new FiveTuple(null, a, b, 0, 0), FiveTuple.getFiv(icmp));
		assertNull(FiveTuple.getFiv(new EthernetFrame(ethernet(new byte[28], false, 0x0806))));

		// A zero port acts as a wildcard only in equalsIfNull; equals still compares it strictly.
		FiveTuple anyClientPort = new FiveTuple(TransportProtocol.TCP, a, b, 0, 80);
		assertTrue(anyClientPort.equalsIfNull(tcp));
		assertNotEquals(anyClientPort, tcp);
		assertFalse(anyClientPort.equalsIfNull(new FiveTuple(TransportProtocol.TCP, a, b, 5000, 81)));
		// A null protocol in the argument also matches, while a different protocol such as UDP or
		// a different port does not.
		assertTrue(anyClientPort.equalsIfNull(new FiveTuple(null, a, b, 5000, 80)));
		assertFalse(anyClientPort.equalsIfNull(new FiveTuple(TransportProtocol.UDP, a, b, 5000, 80)));
	}

	@Test
	void macAddressesAndTheirAllocation() {
		MACAddress mac = new MACAddress("12:af:33:44:AB:FF");
		// Parsing accepts either case, and toString prints upper case.
		assertEquals("12:AF:33:44:AB:FF", mac.toString());
		assertEquals(mac, new MACAddress(new byte[] { 0x12, (byte) 0xAF, 0x33, 0x44, (byte) 0xAB, (byte) 0xFF }));
		MACAddress first = MacAddressAllocation.getNextFreeMac();
		MACAddress second = MacAddressAllocation.getNextFreeMac();
		assertTrue(first.toString().startsWith("52:54:"));
		// Consecutive allocations raise the last byte by one; masking with 0xFF compares the bytes
		// as unsigned and covers the wrap from 0xFF to 0x00.
		assertEquals((first.getBytes()[5] + 1) & 0xFF, second.getBytes()[5] & 0xFF);
	}

	@Test
	void buffersAndDataMessages() {
		ByteArray bytes = new ByteArray(new byte[] { 1, 2 });
		// A null chunk is skipped, so merging gives just 1, 2, 3.
		bytes.append(null);
		bytes.append(new byte[] { 3 });
		bytes.merge();
		assertArrayEquals(new byte[] { 1, 2, 3 }, bytes.getAllBytes());

		AppDataMessage hello = new AppDataMessage("hello".getBytes());
		AnnotatedDataMessage<Integer> annotated = new AnnotatedDataMessage<Integer>(hello, 5);
		assertEquals(5, annotated.getLength());
		// getCopy takes an offset and a length: 1 and 3 give "ell".
		assertArrayEquals("ell".getBytes(), annotated.getCopy(1, 3));
		// With the same message wrapped, annotation 5 orders before 7.
		assertTrue(annotated.compareTo(new AnnotatedDataMessage<Integer>(hello, 7)) < 0);
		// The length is printed as four digits, then each byte as upper-case hex followed by a
		// space.
		assertEquals("AppDataMessage (Len=0005): 68 65 6C 6C 6F ", hello.toNiceString());
		// The factory's argument sets the length of each message it creates.
		assertEquals(3, new AppDataMessageFactory(3).create().getLength());
	}
}
