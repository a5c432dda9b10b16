/*
 * Traces TCP sequence numbers, relative to the first one seen, to the file named at construction,
 * one number per line.
 */
package ikr.protocolsupport.meters;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.messages.IPPacket;
import ikr.protocolsupport.messages.TCPMessage;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.OnePointMeter;
import ikr.simlib.ports.Port;

public class SeqNumMeter extends OnePointMeter {
  
  private final LineWriter writer;
  private boolean firstSeqSet = false;
  long firstSeq = 0;
  
  
  public SeqNumMeter(String filename) {
    this.writer = new LineWriter(filename);
  }

  @Override
  protected void evaluateMessage(Message msg, Port port) {
    // Only Ethernet frames and IP packets of nonzero length are read; each is reinterpreted as a
    // TCP message to get its sequence number.
    if (msg instanceof EthernetFrame || msg instanceof IPPacket) {

      DataMessage pkg = (DataMessage) msg;
      if (pkg.getLength() != 0) {
        TCPMessage tcpmsg = new TCPMessage(pkg);
        long seq = tcpmsg.getSeq();

        if (!firstSeqSet) {
          firstSeq = seq;
          firstSeqSet = true;
        }

        // A first seq of 1000 and a later seq of 2460 give 1460; a sequence below the first gives
        // a negative value.
        long relativeSeq = seq - firstSeq;
        writer.write(Long.toString(relativeSeq));
      }
    }
  }
}
