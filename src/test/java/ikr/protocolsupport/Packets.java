/*
 * Builds raw frame and packet bytes for tests, one layer at a time. tcp and udp produce transport
 * segments, ipv4 and ipv6WithConex wrap them, and ethernet prepends a frame header. tcpFrame
 * chains tcp, ipv4 and ethernet into an EthernetFrame. Each builder allocates a ByteBuffer of
 * exactly header size plus payload size and writes it big-endian, which is ByteBuffer's default
 * order. Only ipv4 computes a checksum; the TCP and UDP checksum fields hold fixed values.
 */
package ikr.protocolsupport;

import ikr.protocolsupport.messages.EthernetFrame;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Test helper: builds frames and packets as bytes, with valid IPv4 header checksums.
 */
public final class Packets {

	public static final int TCP = 6;
	public static final int UDP = 17;
	public static final int ACK = 0x10;
	public static final int SYN = 0x02;

	private Packets() {
	}

	/** The one's complement sum over the bytes; 0 for a header with a valid checksum. */
	public static int checksum(byte[] bytes, int offset, int length) {
		long sum = 0;
		// Adds big-endian 16-bit words. An odd final byte is padded with a zero low byte, so bytes
		// 0x12, 0x34, 0x56 add 0x1234 and 0x5600.
		for (int i = 0; i < length; i += 2) {
			sum += ((bytes[offset + i] & 0xFF) << 8) | (i + 1 < length ? bytes[offset + i + 1] & 0xFF : 0);
		}
		// Carries are folded back into the low 16 bits until none remain. For example, 0x1FFFE
		// becomes 0xFFFE + 1 = 0xFFFF.
		while ((sum >> 16) != 0) {
			sum = (sum & 0xFFFF) + (sum >> 16);
		}
		// A header with a correct stored checksum sums to 0xFFFF, and its complement is 0.
		return (int) (~sum & 0xFFFF);
	}

	public static byte[] ipv4(int tos, int protocol, String source, String destination, byte[] payload) {
		ByteBuffer ip = ByteBuffer.allocate(20 + payload.length);
		// The checksum field is written as zero first, so the sum over the 20 header bytes yields
		// the value to store.
		ip.put((byte) 0x45).put((byte) tos).putShort((short) (20 + payload.length)).putShort((short) 0x1234)
				.putShort((short) 0x4000).put((byte) 64).put((byte) protocol).putShort((short) 0)
				.put(address(source)).put(address(destination)).put(payload);
		byte[] bytes = ip.array();
		int checksum = checksum(bytes, 0, 20);
		// The checksum is stored big-endian in header bytes 10 and 11.
		bytes[10] = (byte) (checksum >> 8);
		bytes[11] = (byte) checksum;
		return bytes;
	}

	/** IPv6 with a destination options header carrying the ConEx option with the given bits. */
	public static byte[] ipv6WithConex(int trafficClass, String source, String destination, int conexBits,
			byte[] tcpSegment) {
		ByteBuffer ip = ByteBuffer.allocate(48 + tcpSegment.length);
		// The payload-length field counts the 8-byte extension header plus the segment. Next
		// header 60 announces the destination options header that follows, and that header names
		// TCP as its next header.
		ip.putInt(0x60000000 | (trafficClass << 20)).putShort((short) (8 + tcpSegment.length)).put((byte) 60)
				.put((byte) 64).put(address(source)).put(address(destination))
				.put(new byte[] { TCP, 0, 0x22, 4, (byte) conexBits, 0, 0, 0 }).put(tcpSegment);
		return ip.array();
	}

	public static byte[] tcp(int sourcePort, int destinationPort, long seq, long ack, int flags, byte[] options,
			int payloadLength) {
		int headerLength = 20 + options.length;
		ByteBuffer tcp = ByteBuffer.allocate(headerLength + payloadLength);
		// The data offset is the header length in 32-bit words, placed in the upper nibble. A
		// 20-byte header gives 5 << 4 = 0x50. An options length that is not a multiple of 4 is
		// truncated by the division. Payload bytes stay zero.
		tcp.putShort((short) sourcePort).putShort((short) destinationPort).putInt((int) seq).putInt((int) ack)
				.put((byte) ((headerLength / 4) << 4)).put((byte) flags).putShort((short) 65535).putInt(0).put(options);
		return tcp.array();
	}

	public static byte[] udp(int sourcePort, int destinationPort, byte[] payload) {
		ByteBuffer udp = ByteBuffer.allocate(8 + payload.length);
		udp.putShort((short) sourcePort).putShort((short) destinationPort).putShort((short) (8 + payload.length))
				.putShort((short) 0xABCD).put(payload);
		return udp.array();
	}

	public static byte[] ethernet(byte[] payload, boolean vlanTag, int ethertype) {
		ByteBuffer frame = ByteBuffer.allocate(14 + (vlanTag ? 4 : 0) + payload.length);
		frame.put(new byte[] { 2, 0, 0, 0, 0, 2 }).put(new byte[] { 2, 0, 0, 0, 0, 1 });
		// With the tag, 4 extra bytes come before the ethertype, so the payload starts at byte 18
		// instead of 14.
		if (vlanTag) {
			frame.putShort((short) 0x8100).putShort((short) 100);
		}
		frame.putShort((short) ethertype).put(payload);
		return frame.array();
	}

	/** An Ethernet frame carrying IPv4 and a TCP segment with a 20-byte header. */
	public static EthernetFrame tcpFrame(String source, String destination, int sourcePort, int destinationPort,
			long seq, long ack, int flags, int payloadLength) {
		return new EthernetFrame(ethernet(ipv4(0, TCP, source, destination,
				tcp(sourcePort, destinationPort, seq, ack, flags, new byte[0], payloadLength)), false, 0x0800));
	}

	public static byte[] address(String address) {
		try {
			// Literal address strings are parsed without a lookup. Names that cannot be resolved
			// surface as IllegalArgumentException.
			return InetAddress.getByName(address).getAddress();
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
