package ikr.protocolsupport.tcpinterface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Reads Linux's struct tcp_info (104 bytes) as returned by getSockOpt(6, 11, 104), in the byte
 * order of the buffer: six one-byte fields, two bytes of bit fields, then 32-bit fields from offset
 * 8 on (e.g. snd_ssthresh at 76, snd_cwnd at 80).
 */
public class TCPInfo {

	private static final List<String> BYTE_MEMBERS = Arrays.asList("state", "ca_state", "retransmits", "probes",
			"backoff", "options");

	private static final List<String> INT_MEMBERS = Arrays.asList("rto", "ato", "snd_mss", "rcv_mss", "unacked",
			"sacked", "lost", "retrans", "fackets", "last_data_sent", "last_ack_sent", "last_data_recv",
			"last_ack_recv", "pmtu", "rcv_ssthresh", "rtt", "rttvar", "snd_ssthresh", "snd_cwnd", "advmss",
			"reordering", "rcv_rtt", "rcv_space", "total_retrans");

	private static final int INT_MEMBERS_OFFSET = 8;

	private final ByteBuffer info;

	public TCPInfo(ByteBuffer info) {
		this.info = info;
	}

	/**
	 * @param name member name without the "tcpi_" prefix, e.g. "snd_cwnd"
	 * @return the unsigned value as a decimal string, or null for an unknown name
	 */
	public String getMember(String name) {
		int index = BYTE_MEMBERS.indexOf(name);
		if (index >= 0) {
			return Integer.toString(Byte.toUnsignedInt(info.get(index)));
		}
		index = INT_MEMBERS.indexOf(name);
		if (index >= 0) {
			return Long.toString(Integer.toUnsignedLong(info.getInt(INT_MEMBERS_OFFSET + 4 * index)));
		}
		return null;
	}
}
