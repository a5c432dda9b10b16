/*
 * Fills a 104-byte buffer at fixed offsets in both byte orders and checks that TCPInfo returns
 * each member as a decimal string.
 */
package ikr.protocolsupport.tcpinterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class TCPInfoTest {

	@Test
	void readsMembersOfStructTcpInfoInTheBuffersByteOrder() {
		for (ByteOrder order : new ByteOrder[] { ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN }) {
			ByteBuffer buffer = ByteBuffer.allocate(104).order(order);
			// state is a single byte at offset 0, so byte order does not affect it.
			buffer.put(0, (byte) 1);
			buffer.putInt(16, 1448);
			buffer.putInt(76, 64);
			buffer.putInt(80, 23);
			// -1 is read as an unsigned 32-bit value, giving 4294967295.
			buffer.putInt(100, -1);
			TCPInfo info = new TCPInfo(buffer);
			assertEquals("1", info.getMember("state"));
			assertEquals("1448", info.getMember("snd_mss"));
			assertEquals("64", info.getMember("snd_ssthresh"));
			assertEquals("23", info.getMember("snd_cwnd"));
			assertEquals("4294967295", info.getMember("total_retrans"));
			// A name that is not a member gives null.
			assertNull(info.getMember("oneCwnd"));
		}
	}
}
