/*
 * Detects TCP payload loss at one observation point from gaps in the sequence numbers of Ethernet
 * frames that carry IP and TCP. A segment whose sequence number jumps past the expected one opens
 * or grows a loss burst. A later segment that falls back into the missing range closes the burst
 * as its retransmission. Burst sizes, distances between burst starts and a byte-weighted loss
 * probability feed the statistics, and each status change is written as a line. setLineWriter must
 * be called before the first frame arrives, since both branches write through the writer.
 */
package ikr.protocolsupport.meters;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.messages.IPPacket;
import ikr.protocolsupport.messages.TCPMessage;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.OnePointMeter;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.Port;
import ikr.simlib.statistics.probability.StdProbabilityStatistic;
import ikr.simlib.statistics.sample.StdSampleStatistic;

public class TCPLossMeter extends OnePointMeter implements Tracing {

	protected LineWriter writer;
	protected long lossBytes = 0;
	protected int burstSize = 0;
	protected Duration burstDistance = Duration.ZERO;
	/**
	 * Next expected sequence number, i.e. last seq plus payload length modulo 2^32. The value 0
	 * means no segment has been seen yet, so the first segment can never count as a loss.
	 */
	private long expectedSeq = 0;
	private long expectedRetrans = 0; // we expect lost packets until this seq arrives, in case there have been lost packets
	/**
	 * Bytes lost in the currently open burst; it is above 0 only between a detected gap and the
	 * retransmission that closes the burst.
	 */
	private int currBurst;
	private PointInTime burstStartTime;
	private PointInTime prevBurstStartTime = PointInTime.ZERO;
	private PointInTime prevBurstEndTime   = PointInTime.ZERO;

	protected final StdSampleStatistic burstDistanceSample;
	protected final StdSampleStatistic burstSizeSample;
	protected final StdProbabilityStatistic byteLossProb;

	private SimNode simNode;

	public TCPLossMeter(final SimNode ownNode) {
		simNode = ownNode;
		burstDistanceSample = new StdSampleStatistic(simNode.createChildNode("BurstDistance"));
		burstSizeSample = new StdSampleStatistic(simNode.createChildNode("BurstSize"));
		byteLossProb = new StdProbabilityStatistic(simNode.createChildNode("ByteLossPorb"));
	}

	@Override
	protected void evaluateMessage(final Message msg, final Port port) {
		if (msg instanceof EthernetFrame) {
			EthernetFrame pkg = ((EthernetFrame)msg);

			if (pkg.nextIsIP()) {
				IPPacket ippacket = new IPPacket(pkg);

				if (ippacket.nextIsTCP()) {
					TCPMessage tcpmsg = new TCPMessage(pkg);


					long seq = tcpmsg.getSeq();
					long len = tcpmsg.getPayloadLength();


					// Example: with expectedSeq 1000, a segment with seq 2460 means 1460 bytes
					// were skipped. expectedRetrans becomes 1000 only on the first gap of a burst,
					// so further gaps before the retransmission just add to currBurst.
					if (expectedSeq != 0 && seq > expectedSeq) {
						// Packet loss
						long bytes = seq - expectedSeq;
						lossBytes += bytes;
						// Loss burst size
						if (expectedRetrans == 0) {
							expectedRetrans = expectedSeq;
							burstStartTime = Calendar.getInstance().getSystemTime();
						}
						currBurst += bytes;
						// Lost bytes enter the probability as a "true" sample weighted by the byte
						// count; the update at the end adds every payload as "false".
						byteLossProb.update((int)bytes, true);
						// reset sampler
						burstSize = 0;
						burstDistance = Duration.ZERO;
						writer.write(this.getStatus());

					} else if (expectedSeq != 0 && seq < expectedSeq && seq >= expectedRetrans && currBurst > 0) {
						// Retransmission
						expectedRetrans = 0;
						// A segment below expectedSeq but at or above the burst start is taken as
						// the retransmission that ends the burst. expectedRetrans was reset to 0
						// first, so the next gap opens a new burst.
						burstSize = currBurst;
						burstSizeSample.update(burstSize);
						// The distance is sampled only once an earlier burst has closed, and it
						// runs from the previous burst start to this burst start.
						if (prevBurstEndTime != PointInTime.ZERO) {
							burstDistance = new Duration(prevBurstStartTime, burstStartTime);
							burstDistanceSample.update(burstDistance.toSeconds());
						}
						prevBurstStartTime = burstStartTime;
						prevBurstEndTime   = Calendar.getInstance().getSystemTime();
						currBurst = 0;
						writer.write(getStatus());
					}

					// update expected sequence number
					if (expectedSeq == 0 || seq >= expectedSeq || (seq < expectedSeq && seq < expectedRetrans))
						expectedSeq = seq+len;
					// After a retransmission none of the update conditions hold, so expectedSeq
					// stays put; a segment older than an open burst start moves it back. Wrap
					// example: seq 4294967000 plus 1460 bytes gives 4294968460, which minus 2^32
					// is 1164.
					if (expectedSeq >= Math.pow(2,32)) {
						expectedSeq = (long) (expectedSeq - Math.pow(2,32));
					}

					// A SYN occupies one sequence number without carrying payload.
					if (tcpmsg.getFlag(TCPMessage.TCPFlag.SYN)) {
						expectedSeq += 1;
					}

					// Every segment, retransmissions included, adds its payload length as not-lost
					// bytes.
					byteLossProb.update((int)len, false);
				}
			}
		}
	}

	@Override
	public String getStatus() {
		/**
		 *  lossBytes: cumulative loss since beginning
		 *  burstSize: size of last loss burst
		 *  burstDistance: time distance between last two loss bursts
		 */
		return lossBytes+";"+burstSize+";"+burstDistance;
	}

	@Override
	public String getStatus(final String keyword) {
		// Unknown keywords yield null; a null keyword throws NullPointerException.
		if (keyword.equals("lossBytes")) {
			return lossBytes+"";
		} else if (keyword.equals("burstSize")) {
			return burstSize+"";
		} else if (keyword.equals("burstDistance")) {
			return burstDistance+"";
		} else {
			return null;
		}
	}

	@Override
	public String getHeader() {
		return "#time;lossBytes;burstSize;burstDistance";
	}

	@Override
	public String getName() {
		return simNode.getName();
	}

	@Override
	public void setLineWriter(final LineWriter writer) {
		this.writer = writer;
		this.writer.writeHeader(getHeader());
	}

}
