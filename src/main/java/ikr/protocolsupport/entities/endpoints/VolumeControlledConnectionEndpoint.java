/*
 * Endpoint that sends whole messages of a given length instead of sending greedily. send reuses
 * the first connection unless a new connection per message is wanted. In that case, or when no
 * connection exists, it connects to peerEP, applies congestion control on TCP, and marks the
 * connection to close when done. Incoming data is ignored here; subclasses override receive.
 */
package ikr.protocolsupport.entities.endpoints;

import ikr.protocolsupport.messages.AtBtMessage;
import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;

import java.nio.charset.StandardCharsets;

public class VolumeControlledConnectionEndpoint extends BidirectionalConnectionEndpoint{

	/**
	 * When true, every send opens its own connection to the peer.
	 */
	protected boolean openNewConnForEachMessage = false;
	
	public VolumeControlledConnectionEndpoint(SimNode ownNode, Stack host, Boolean openListeningSocket,
			BidirectionalConnectionEndpoint server, Boolean openNewConnectionForEachMessage,
			Boolean closeConnWhenDone, Stack.NetworkProtocol netP, FiveTuple.TransportProtocol transP, Integer port, 
			String congestionControl) {
		super(ownNode, host);
		congestionControlName = congestionControl;
		// Stored even when null; send then fails later if it has to connect.
		peerEP = server;

		// Unlike in the time-controlled endpoint, a non-null false here also overwrites the
		// current value.
		if(openNewConnectionForEachMessage != null)
			openNewConnForEachMessage = openNewConnectionForEachMessage;
		if(closeConnWhenDone != null)
			closeConnOnStop = closeConnWhenDone;
		if(openListeningSocket != null && openListeningSocket) 
			getListeningL4Socket(port, netP, transP);
	}

	public static VolumeControlledConnectionEndpoint createServer(SimNode ownNode, 
			Stack host, Boolean openNewConnectionForEachMessage, Boolean closeConnWhenDone,
			Stack.NetworkProtocol netP, FiveTuple.TransportProtocol transP, Integer port, String congestionControl) {
		return new VolumeControlledConnectionEndpoint(ownNode, host, true, null, openNewConnectionForEachMessage, closeConnWhenDone, netP, transP, port, congestionControl);
	}

	public static VolumeControlledConnectionEndpoint createClient(SimNode ownNode, 
			Stack host, BidirectionalConnectionEndpoint serverEP, Boolean openNewConnectionForEachMessage,
			Boolean closeConnWhenDone, String congestionControl) {
		return new VolumeControlledConnectionEndpoint(ownNode, host, null, serverEP, openNewConnectionForEachMessage, closeConnWhenDone, null, null, null, congestionControl);
	}
	
	@Override
	protected void newSocketCreated(ReaderWriter readerWriter) {
		// Here the option is set by a deferred event at the current time, while send sets it
		// directly right after connecting.
		if(readerWriter.getSocket().getTransportProtocol() == FiveTuple.TransportProtocol.TCP
				&& congestionControlName!=null && !congestionControlName.isEmpty() ) {
			final ConnectableL4Socket sock = readerWriter.getSocket();
			Calendar.getInstance().postEvent(new CalendarCallback() {
				@Override
				public void execute() {
					// IPPROTO_TCP, TCP_CONGESTION
					sock.setSockOpt(6, 13, congestionControlName.getBytes(StandardCharsets.US_ASCII));
				}
				
			}, null, Calendar.getInstance().getSystemTime());
			}
	}

	public void setOpenNewConnForEachMessage(boolean openNewConnForEachMsg) {
		openNewConnForEachMessage = openNewConnForEachMsg;
	}
	
	/**
	 * Sets closeConnOnStop, the flag that send and subclasses read when marking connections for
	 * closing.
	 */
	public void setCloseWhenDone(boolean closeConnectionWhenDone) {
		closeConnOnStop = closeConnectionWhenDone;
	}
	
	@Override
	protected void receive(Message message, FiveTuple fiveTuple) {
	}

	protected void send(Message message) {
		// Reuse needs the flag off, at least one socket, and a reader-writer for the first
		// five-tuple; with two open connections, data still always goes on the first.
		if(!openNewConnForEachMessage && getNumOfSockets() >= 1 && getReaderWriter(getListOfFiveTuple()[0])!=null) {
			getReaderWriter(getListOfFiveTuple()[0]).send(message);
		} else {
			// Reached when a new connection per message is wanted, when there are no sockets yet,
			// or when the first entry has no reader-writer; without a peer there is nothing to
			// connect to.
			if(peerEP==null)
				throw new SimulationException("No server available");
						FiveTuple fiveTuple = connect(peerEP);
						if (getReaderWriter(fiveTuple).getSocket().getTransportProtocol() == FiveTuple.TransportProtocol.TCP 
								&& congestionControlName != null && !congestionControlName.isEmpty()) {
							// IPPROTO_TCP, TCP_CONGESTION
							getReaderWriter(fiveTuple).getSocket().setSockOpt(6, 13, congestionControlName.getBytes(StandardCharsets.US_ASCII));
						}
						if (!(message instanceof AtBtMessage) && closeConnOnStop) {		//AtBt messages set the connection to close when their last part is sent
							getReaderWriter(fiveTuple).setCloseWhenDone();
						}
						// Sends on the new connection through the parent's two-argument send.
						send(message, fiveTuple);
		}
	}
}
