/*
 * Builds byte-exact packets with the Packets helpers and checks that the view classes read and
 * change them in place. EthernetFrame, IPPacket, TCPMessage, UDPMessage and UTPMessage are layered
 * over the same bytes, and each inner view can be built from an outer one. The tests cover IPv4
 * and IPv6 headers, VLAN tags, TCP options and flags, uTP headers, ECN and ConEx marking, and how
 * the IPv4 checksum keeps valid after changes. They also check views limited to a range of a
 * larger buffer, and the exceptions thrown when the next header is not the one asked for.
 */
package ikr.protocolsupport.messages;

import static ikr.protocolsupport.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.exceptions.PacketParsingException;
import ikr.protocolsupport.messages.TCPMessage.TCPFlag;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class PacketViewsTest {

	/**
	 * Each option array is 12 bytes, so the TCP header grows from 20 to 32 bytes; the first one
	 * gives the timestamp 1000 and echo 2000 asserted below, and the second makes sackPresent
	 * true.
	 */
	private static final byte[] TIMESTAMP_OPTION = { 1, 1, 8, 10, 0, 0, 3, (byte) 0xE8, 0, 0, 7, (byte) 0xD0 };
	private static final byte[] SACK_OPTION = { 1, 1, 5, 10, 0, 0, 0, 1, 0, 0, 0, 2 };

	@Test
	void readsEthernetIpv4AndTcpHeadersNested() throws Exception {
		// A sequence number above 2^31 checks that the unsigned 32-bit field is read into a long
		// without turning negative.
		byte[] segment = tcp(5000, 80, 4294967000L, 77, ACK, TIMESTAMP_OPTION, 100);
		EthernetFrame frame = new EthernetFrame(ethernet(ipv4(0x02, TCP, "10.0.0.1", "10.0.0.2", segment), false, 0x0800));
		assertEquals("02:00:00:00:00:01", frame.getSource().toString());
		assertEquals("02:00:00:00:00:02", frame.getDest().toString());
		assertEquals(EthernetFrame.ETHERTYPE_IPV4, frame.getEthertype());
		assertTrue(frame.nextIsIP());
		// 152 = 20 IPv4 header + 32 TCP header + 100 payload bytes.
		assertEquals(152, frame.getPayloadLength());

		IPPacket ip = new IPPacket(frame);
		assertTrue(ip.isIPv4());
		assertEquals(20, ip.getHeaderLength());
		assertEquals(0x1234, ip.getID());
		assertEquals(InetAddress.getByName("10.0.0.1"), ip.getSourceAddress());
		assertEquals(InetAddress.getByName("10.0.0.2"), ip.getDestinationAddress());
		assertTrue(ip.nextIsTCP());
		// TOS 0x02 sets the two ECN bits to ECT(0), so ECT reads true and CE false.
		assertTrue(ip.isECT());
		assertFalse(ip.isCE());

		// Built straight from the frame, so it walks past the Ethernet and IP headers by itself.
		TCPMessage tcp = new TCPMessage(frame);
		assertEquals(5000, tcp.getSourcePortNum());
		assertEquals(80, tcp.getDestPortNum());
		assertEquals(4294967000L, tcp.getSeq());
		assertEquals(77, tcp.getAck());
		assertEquals(32, tcp.getHeaderLength());
		assertEquals(100, tcp.getPayloadLength());
		assertEquals(1000, tcp.getTS());
		assertEquals(2000, tcp.getTsEcho());
		assertFalse(tcp.sackPresent());

		StringBuilder hex = new StringBuilder();
		for (byte b : frame.getCopy()) {
			hex.append(String.format("%02x ", b));
		}
		// Formats the frame as space-separated hex pairs and parses it back with the string
		// constructor; the bytes must come out identical.
		assertArrayEquals(frame.getCopy(), new EthernetFrame(hex.toString().trim()).getCopy());
	}

	@Test
	void readsVlanTaggedIpv6WithConexOptionUdpAndUtp() throws Exception {
		EthernetFrame vlan = new EthernetFrame(ethernet(ipv4(0, TCP, "10.0.0.1", "10.0.0.2", tcp(1, 2, 0, 0, ACK, new byte[0], 10)), true, 0x0800));
		assertTrue(vlan.hasVlanTag());
		// 18 = the 14-byte Ethernet header plus the 4-byte VLAN tag, and the ethertype is read
		// from behind the tag.
		assertEquals(18, vlan.getHeaderLength());
		assertEquals(EthernetFrame.ETHERTYPE_IPV4, vlan.getEthertype());
		assertEquals(10, new TCPMessage(vlan).getPayloadLength());

		EthernetFrame v6 = new EthernetFrame(ethernet(ipv6WithConex(1, "2001:db8::1", "2001:db8::2", 0x80,
				tcp(443, 6000, 1, 2, SYN | ACK, SACK_OPTION, 0)), false, 0x86DD));
		IPPacket ip = new IPPacket(v6);
		assertTrue(ip.isIPv6());
		// 48 = the 40-byte fixed IPv6 header plus an 8-byte destination options header that holds
		// the ConEx option.
		assertEquals(48, ip.getHeaderLength());
		assertEquals(InetAddress.getByName("2001:db8::2"), ip.getDestinationAddress());
		// Traffic class 1 is ECT(1), so isECT holds for IPv6 as well.
		assertTrue(ip.nextIsTCP() && ip.isECT() && ip.carriesConexDstOpt() && ip.isConexCapable());
		assertFalse(ip.isConexLE());
		TCPMessage tcp = new TCPMessage(v6);
		assertEquals(443, tcp.getSourcePortNum());
		assertTrue(tcp.sackPresent());
		assertTrue(tcp.getFlag(TCPFlag.SYN) && tcp.getFlag(TCPFlag.ACK));

		ByteBuffer utp = ByteBuffer.allocate(35);
		// The first byte puts type ST_DATA in the high nibble and version 1 in the low one. Next
		// come extension type 1, connection id, timestamp, timestamp difference 99, window, seq
		// and ack (20 bytes), then an extension with next type 0 and length 8 plus its 8 bytes.
		// The header is 20 + 10 = 30 bytes, followed by 5 bytes of "hello", 35 in all.
		utp.put((byte) 0x01).put((byte) 1).putShort((short) 777).putInt(123456).putInt(99).putInt(65536)
				.putShort((short) 11).putShort((short) 10).put((byte) 0).put((byte) 8).put(new byte[8]).put("hello".getBytes());
		EthernetFrame frame = new EthernetFrame(ethernet(ipv4(0, UDP, "10.0.0.3", "10.0.0.4", udp(6881, 6882, utp.array())), false, 0x0800));
		UDPMessage udp = new UDPMessage(frame);
		assertEquals(6881, udp.getSourcePortNum());
		// 43 = 8-byte UDP header + 35 bytes of uTP.
		assertEquals(43, udp.getLengthField());
		assertTrue(udp.carriesChecksum());
		assertEquals(1, udp.getPayload().get(0));
		UTPMessage utpMessage = new UTPMessage(udp);
		assertEquals(UTPMessage.UtpType.ST_DATA, utpMessage.getMessageTyp());
		assertEquals(1, utpMessage.getVersion());
		assertEquals(777, utpMessage.getConnectionId());
		assertEquals(123456, utpMessage.getTimestampInMs());
		assertEquals(65536, utpMessage.getWndSize());
		assertEquals(11, utpMessage.getSeqNr());
		assertEquals(10, utpMessage.getAckNr());
		assertEquals(30, utpMessage.getHeaderLength());
		assertEquals(5, utpMessage.getPayloadLength());
		assertEquals('h', utpMessage.getPayload().get(0));
	}

	@Test
	void changesPacketsInPlaceKeepingTheIpv4ChecksumValid() throws Exception {
		// For TOS 0, 1 and 2, marking CE must leave the 20-byte header summing to zero, so markCE
		// has to update the checksum as well as the bit.
		for (int tos : new int[] { 0, 1, 2 }) {
			byte[] bytes = ipv4(tos, TCP, "10.0.0.1", "10.0.0.2", new byte[20]);
			IPPacket ip = new IPPacket(bytes);
			ip.markCE();
			assertTrue(ip.isCE());
			assertEquals(0, checksum(bytes, 0, 20));
		}
		// The checksum field is forced to 0x0001, and the ID is then searched until the header is
		// valid again.
		byte[] wrapping = ipv4(1, TCP, "10.0.0.1", "10.0.0.2", new byte[0]);
		wrapping[10] = 0;
		wrapping[11] = 1;
		for (int id = 0; checksum(wrapping, 0, 20) != 0; id++) {
			wrapping[4] = (byte) (id >> 8);
			wrapping[5] = (byte) id;
		}
		// CE raises the TOS byte from 0x01 to 0x03, so the first 16-bit word grows by 2. The
		// one's-complement checksum must drop by 2, and 0x0001 - 2 wraps to 0xFFFE.
		new IPPacket(wrapping).markCE();
		assertEquals(0xFFFE, ((wrapping[10] & 0xFF) << 8) | (wrapping[11] & 0xFF));
		assertEquals(0, checksum(wrapping, 0, 20));

		byte[] bytes = ipv4(0, TCP, "10.0.0.1", "10.0.0.2", new byte[20]);
		// IHL 6 makes a 24-byte header, so bytes 20 to 23 of the former payload become options.
		bytes[0] = 0x46;
		bytes[20] = 1;
		IPPacket ip = new IPPacket(bytes);
		ip.setSourceAddress(InetAddress.getByName("192.168.1.7"));
		ip.setDestinationAddress(InetAddress.getByName("192.168.1.8"));
		// Recomputes the checksum over all 24 header bytes, options included.
		ip.setChecksum();
		assertEquals(InetAddress.getByName("192.168.1.7"), ip.getSourceAddress());
		assertEquals(InetAddress.getByName("192.168.1.8"), ip.getDestinationAddress());
		assertEquals(0, checksum(bytes, 0, 24));
		// Switching the version away and back leaves the IHL, so the header stays 24 bytes.
		ip.setVersion(6);
		ip.setVersion(4);
		assertTrue(ip.isIPv4());
		assertEquals(24, ip.getHeaderLength());

		IPPacket v6 = new IPPacket(ipv6WithConex(0, "2001:db8::1", "2001:db8::2", 0x80, tcp(1, 2, 0, 0, ACK, new byte[0], 0)));
		// The ConEx bits are set and cleared one at a time; clearing LE must leave CE and Cr set.
		v6.setConexLE(true);
		v6.setConexCE(true);
		v6.setConexCr(true);
		v6.setConexLE(false);
		assertFalse(v6.isConexLE());
		assertTrue(v6.isConexCE() && v6.isConexCr());
		v6.markCE();
		assertTrue(v6.isCE());

		TCPMessage tcp = new TCPMessage(v6);
		tcp.setFlag(TCPFlag.CWR, true);
		tcp.setFlag(TCPFlag.ACK, false);
		// Byte 13 is the TCP flags byte; ACK was the only flag set, so after the two calls only
		// CWR (0x80) is left.
		assertEquals((byte) 0x80, tcp.getByte(13));
	}

	@Test
	void readsOnlyTheGivenRangeOfABuffer() {
		byte[] packet = ipv4(0, TCP, "10.0.0.1", "10.0.0.2", tcp(5000, 80, 0, 0, ACK, new byte[0], 29));
		// 79 = 4 leading bytes + a 69-byte packet (20 IP + 20 TCP + 29 payload) + 6 spare bytes.
		ByteBuffer buf = ByteBuffer.allocate(79);
		buf.position(4);
		buf.put(packet);
		// The arguments are length 69, then offset 4; the view must report 69, not the buffer
		// size, and a payload of 69 - 20 = 49.
		IPPacket ip = new IPPacket(buf, 69, 4);
		assertTrue(ip.isIPv4());
		assertEquals(69, ip.getLength());
		assertEquals(49, ip.getPayloadLength());
		// The TCP header starts at 4 + 20 = 24 and spans the 49 bytes of IP payload.
		TCPMessage tcp = new TCPMessage(buf, 49, 24);
		assertEquals(5000, tcp.getSourcePortNum());
		assertEquals(80, tcp.getDestPortNum());
	}

	@Test
	void tcpFlagsSitAtTheirRfcBitPositions() {
		// bits[i] is the flag byte for flags[i]; each frame sets one bit, so only the matching
		// flag may read true.
		int[] bits = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80 };
		TCPFlag[] flags = { TCPFlag.FIN, TCPFlag.SYN, TCPFlag.RST, TCPFlag.PSH, TCPFlag.ACK, TCPFlag.URG, TCPFlag.ECE, TCPFlag.CWR };
		for (int i = 0; i < bits.length; i++) {
			TCPMessage tcp = new TCPMessage(new IPPacket(ipv4(0, TCP, "10.0.0.1", "10.0.0.2", tcp(1, 2, 0, 0, bits[i], new byte[0], 0))));
			for (int j = 0; j < flags.length; j++) {
				assertEquals(i == j, tcp.getFlag(flags[j]), flags[j] + " with flag byte " + bits[i]);
			}
		}
	}

	@Test
	void refusesMessagesThatDoNotCarryWhatIsAsked() {
		// Ethertype 0x0806 carries no IP packet, so building an IPPacket from it must throw.
		EthernetFrame arp = new EthernetFrame(ethernet(new byte[28], false, 0x0806));
		assertFalse(arp.nextIsIP());
		assertThrows(PacketParsingException.class, () -> new IPPacket(arp));
		EthernetFrame udp = new EthernetFrame(ethernet(ipv4(0, UDP, "10.0.0.1", "10.0.0.2", udp(1, 2, new byte[4])), false, 0x0800));
		assertThrows(PacketParsingException.class, () -> new TCPMessage(udp));
		// An odd number of hex digits cannot be parsed into bytes.
		assertThrows(RuntimeException.class, () -> new EthernetFrame("aa bb c"));
	}
}
