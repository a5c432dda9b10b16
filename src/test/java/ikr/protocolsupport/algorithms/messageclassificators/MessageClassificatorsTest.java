/*
 * Creates each message classificator from its class name through Parameters and feeds it frames
 * built by Packets. The first test registers one consumer for an A-to-B TCP frame, then checks
 * which of four frames map to that consumer. The second test registers a consumer for an ARP
 * frame, which has no IP header. It checks that only that frame, and for source-IP classification
 * a frame with a multicast source, reach the ARP consumer.
 */
package ikr.protocolsupport.algorithms.messageclassificators;

import static ikr.protocolsupport.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import ikr.protocolsupport.messages.EthernetFrame;
import ikr.simlib.algorithms.MessageClassificator;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import org.junit.jupiter.api.Test;

class MessageClassificatorsTest {

	private static final EthernetFrame A_TO_B = tcpFrame("10.0.0.1", "10.0.0.2", 5000, 80, 1, 1, ACK, 0);
	private static final EthernetFrame B_TO_A = tcpFrame("10.0.0.2", "10.0.0.1", 80, 5000, 1, 1, ACK, 0);
	private static final EthernetFrame A_TO_C = tcpFrame("10.0.0.1", "10.0.0.3", 5001, 80, 1, 1, ACK, 0);
	private static final EthernetFrame UDP_A_TO_B = new EthernetFrame(ethernet(ipv4(0, UDP, "10.0.0.1", "10.0.0.2", udp(5000, 80, new byte[0])), false, 0x0800));
	private static final EthernetFrame ARP = new EthernetFrame(ethernet(new byte[28], false, 0x0806));
	private static final EthernetFrame FROM_MULTICAST = tcpFrame("224.0.0.1", "10.0.0.9", 7, 7, 1, 1, ACK, 0);

	@SuppressWarnings("unchecked")
	private static MessageClassificator<Object, String> create(String className) {
		SimNode node = new SimNode("Meter");
		Parameters pars = new Parameters().set("Meter.MessageClassificator",
				"ikr.protocolsupport.algorithms.messageclassificators." + className);
		return pars.get(node, "MessageClassificator").asInstance(MessageClassificator.class, node.createChildNode("MessageClassificator"), pars);
	}

	/** What each classificator, created by class name, maps A->B, B->A, A->C and UDP A->B to after A->B was inserted. */
	@Test
	void mapMessagesToTheConsumerOfTheirClass() {
		// Columns after the name are the expected consumers for A_TO_B, B_TO_A, A_TO_C and
		// UDP_A_TO_B, where null means no match. For example, ConnectionClassificator also matches
		// the reverse direction, and SrcIPClassificator matches any frame from the same source.
		String[][] expected = {
				{ "FiveTupelClassificator", "ab", null, null, null },
				{ "ConnectionClassificator", "ab", "ab", null, null },
				{ "SrcIPClassificator", "ab", null, "ab", "ab" },
				{ "DstIPClassificator", "ab", null, null, "ab" },
				{ "SrcTcpPortClassificator", "ab", null, null, null },
				{ "DstTcpPortClassificator", "ab", null, "ab", null },
				{ "IPPairClassificator", "ab", "ab", null, "ab" },
				{ "SingleConsumerClassificator", "ab", "ab", "ab", "ab" } };
		for (String[] row : expected) {
			// Each row gets a new classificator, so insertions from earlier rows cannot leak into
			// later checks.
			MessageClassificator<Object, String> classificator = create(row[0]);
			classificator.insertConsumer(A_TO_B, "ab");
			EthernetFrame[] frames = { A_TO_B, B_TO_A, A_TO_C, UDP_A_TO_B };
			for (int i = 0; i < frames.length; i++) {
				assertEquals(row[i + 1], classificator.getConsumer(frames[i]), row[0] + " frame " + i);
			}
			// A single insertion must yield exactly one consumer, whatever the classification key.
			assertEquals(1, classificator.getConsumers().size());
		}
	}

	@Test
	void unparseableMessagesAndUnaddressableSourcesShareOneClass() {
		for (String name : new String[] { "FiveTupelClassificator", "SrcIPClassificator", "DstIPClassificator",
				"SrcTcpPortClassificator", "IPPairClassificator" }) {
			MessageClassificator<Object, String> classificator = create(name);
			classificator.insertConsumer(ARP, "undefined");
			assertEquals("undefined", classificator.getConsumer(ARP), name);
			// The consumer stored under the ARP key must not match an ordinary TCP frame.
			assertNull(classificator.getConsumer(A_TO_B), name);
		}
		MessageClassificator<Object, String> bySource = create("SrcIPClassificator");
		bySource.insertConsumer(ARP, "undefined");
		// Under source-IP classification, a multicast source lands in the same class as the ARP
		// frame.
		assertEquals("undefined", bySource.getConsumer(FROM_MULTICAST));
	}
}
