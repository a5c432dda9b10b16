/*
 * Traces the sequence number of every TCP segment in an Ethernet/IP frame, relative to the first
 * one seen, as one status line per segment.
 */
package ikr.protocolsupport.meters;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.messages.IPPacket;
import ikr.protocolsupport.messages.TCPMessage;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.OnePointMeter;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.Port;

public class TCPSeqNumMeter extends OnePointMeter implements Tracing {

	private LineWriter writer;

	private long firstSeq = 0;
	private long seq = 0;

	private SimNode simNode;

	@Override
	protected void evaluateMessage(final Message msg, final Port port) {
		if (msg instanceof EthernetFrame) {
			EthernetFrame pkg = ((EthernetFrame)msg);

			if (pkg.nextIsIP()) {
				IPPacket ippacket = new IPPacket(pkg);

				if (ippacket.nextIsTCP()) {
					TCPMessage tcpmsg = new TCPMessage(pkg);

					// The first segment only sets the reference and still writes a seq of 0. If
					// that first sequence number is itself 0, firstSeq stays 0 and the next
					// segment becomes the reference.
					if (firstSeq == 0) {
						firstSeq = tcpmsg.getSeq();
					} else {
						seq = tcpmsg.getSeq() - firstSeq;
					}

					// The writer must already be set, from the constructor or setLineWriter,
					// before the first TCP frame arrives.
					writer.write(getStatus());
				}
			}
		}
	}

	@Override
	public String getStatus() {
		return seq+"";
	}

	@Override
	public String getStatus(final String keyword) {
		if (keyword.equals("seq")) {
			return seq+"";
		} else {
			return null;
		}
	}

	@Override
	public String getHeader() {
		return "#time;seqNr";
	}

	@Override
	public String getName() {
		return simNode.getFullName();
	}

	@Override
	public void setLineWriter(final LineWriter writer) {
		this.writer = writer;
		// Replaces the writer given to the constructor and writes the header to the new one.
		this.writer.writeHeader(getHeader());
	}

	public TCPSeqNumMeter(final SimNode ownNode, final LineWriter w) {
		simNode = ownNode;
		this.writer = w;
	}

}
