package ikr.protocolsupport.meters;

import ikr.protocolsupport.algorithms.messageclassificators.ConnectionClassificator;
import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.IPPacket;
import ikr.protocolsupport.messages.TCPMessage;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.OnePointMeter;
import ikr.simlib.ports.Port;

/**
 * Meter that checks every TCP connection against the slow-start ack pattern it expects: one pure
 * ack after exactly two data segments. Any other count throws a RuntimeException and stops the
 * simulation, until that connection leaves slow start.
 */
public class SlowStartCheckMeter extends OnePointMeter {
	
	/**
	 * Class holding states for both sides (client and server)
	 */
	class ConnectionState {
		/** set this flag to true once the "slow start" is finished */
	    private boolean leftSlowStart = false;
		/** a counter for the data packets send after acking anything */
	    private int      dataPacketsAfterAck = 2;
	    /** a long which stores the last seen ack. is only interesting towards the end of SS */
	    private long     lastSeenAckSeq;
	    /** true if the state corresponds to the sender side, else to the receiver side */
	    private boolean senderSide = false;
	    /** false as long as it is not clear which side the connection is in respect to this state */
	    private boolean sideDetected = false;
	    /** the time a SYN was first seen, null if none is yet seen */
	    private PointInTime firstSyn;
	    /**
	     * The first SYN records the time. A second SYN at the same simulated time marks this state
	     * as receiver side, which is ignored from then on; a later one marks it as sender side.
	     */
	    public void evaluateMessage(final TCPMessage tcp) {
	    	if (sideDetected && !senderSide) return;
	    	if (leftSlowStart) return; // nothing to do
	    	
	    	if (firstSyn == null) {
	    		assert(tcp.getFlag(TCPMessage.TCPFlag.SYN));
	    		firstSyn = Calendar.getInstance().getSystemTime();
	    	} else if (sideDetected == false) {
	    		assert(tcp.getFlag(TCPMessage.TCPFlag.SYN));
	    		final PointInTime now = Calendar.getInstance().getSystemTime();
	    		if (now.equals(firstSyn)) {
	    			senderSide  = false;
	    			sideDetected = true;
	    		} else {
	    			senderSide  = true;
	    			sideDetected = true;
	    		}
	    	} else if (senderSide) { // aka sideDetected == true
	    		assert(!tcp.getFlag(TCPMessage.TCPFlag.SYN));
	    		// A segment with no payload counts as an ack; any segment with payload counts as
	    		// data.
	    		if (tcp.getLength() == tcp.getHeaderLength()) {
	    			// this is TCP-Ack from the receiver
	    			if (dataPacketsAfterAck < 2) {
	    				throw new RuntimeException(Calendar.getInstance().getSystemTime().toString() + ": Received ack after sending less than 2 data packets although in slow start!!\n" +
	    						"This is not normal Linux behavior. Please check for sender kernel behaving as under \"memory pressure\"!");
	    			} else if (dataPacketsAfterAck > 2) {
	    				throw new RuntimeException(Calendar.getInstance().getSystemTime().toString() + ": Received more than 2 data packets after sending an ack although in slow start!\n"+
	    						"This is not normal Linux behavior (it means the receiver is in delayed-ack-mode, which it tries to avoid during Slow Start if the memory is sufficent. "+
	    						"Please check for receiver kernel behaving as under \"memory pressure\"!");
	    			}
	    			// SACK, ECE or a repeated ack number ends slow start for good, and every later
	    			// segment is ignored.
	    			if (tcp.sackPresent()) {
	    				leftSlowStart = true;
	    			}
	    			if (tcp.getFlag(TCPMessage.TCPFlag.ECE)) 
	    				leftSlowStart = true;
	    			
	    			// Restart counting data segments towards the next ack.
	    			dataPacketsAfterAck = 0;
	    			
	    			final long curAck = tcp.getAck();
	    			if (curAck == lastSeenAckSeq) {
	    				leftSlowStart = true;
	    			}
	    			lastSeenAckSeq = curAck;
	    		} else {
	    			dataPacketsAfterAck++;
	    		}
	    	}
	    	
	    }
	}
	
	ConnectionClassificator<ConnectionState> mapOfConnections = new ConnectionClassificator<ConnectionState>();
	
	@Override
	protected void evaluateMessage(final Message msg, final Port port) {
		final IPPacket packet = new IPPacket((DataMessage) msg);
		if (packet.nextIsTCP()) {
			final TCPMessage tcp = new TCPMessage(packet);
			// Connections are keyed by ConnectionClassificator; a state is created on the first
			// packet of a connection.
			ConnectionState state = mapOfConnections.getConsumer(packet);
			if (state == null) {
				state = new ConnectionState();
				mapOfConnections.insertConsumer(packet, state);
			}
			
			state.evaluateMessage(tcp);
		}
	}

}
