/*
 * Endpoint that sends greedily on its connections and ignores what it receives. Sending can be
 * driven directly, through the start and stop methods keyed by five-tuple. It can also be driven
 * by scheduleTransmission, which posts calendar events that connect or restart sending at a start
 * time and empty the buffers at a stop time. Constructor flags shape each socket: on TCP they set
 * congestion control and an immediate close. Other flags start sending on new server sockets,
 * close connections once done, or make the peer send back.
 */
package ikr.protocolsupport.entities.endpoints;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 
 * ConnectionEndpoint which sends greedily between scheduled start and stop times.
 * 
 *
 */
public class TimeControlledConnectionEndpoint extends BidirectionalConnectionEndpoint {

	/**
	 * Server side: start sending on each newly created socket.
	 */
	protected boolean startSendingOnNewServerSock = false;
	/**
	 * When set, scheduled connects also make the remote side send.
	 */
	protected boolean bidirectionalSending = false;
	/**
	 * Requests a linger time of 0 on TCP sockets.
	 */
	protected boolean hardStop = false;
	
	public TimeControlledConnectionEndpoint(SimNode ownNode,
			Stack host, Boolean openListeningSocket, Boolean startSendingOnNewServerSocket,
			BidirectionalConnectionEndpoint server, Boolean triggerReverseSending,
			Boolean closeConnectionOnStop, Boolean immediateClose, Stack.NetworkProtocol netP, FiveTuple.TransportProtocol transP, Integer port, String congestionControl) {
		super(ownNode, host);
		congestionControlName = congestionControl;
		
		// Each flag is switched on only by a non-null true argument; null or false keeps the
		// default of false.
		if (immediateClose!=null && immediateClose)
			hardStop = immediateClose;
		
		if (closeConnectionOnStop!=null && closeConnectionOnStop)
			closeConnOnStop = closeConnectionOnStop;
		
		if (openListeningSocket != null && openListeningSocket) 
			getListeningL4Socket(port, netP, transP);
		
		if (startSendingOnNewServerSocket != null && startSendingOnNewServerSocket)
			startSendingOnNewServerSock = startSendingOnNewServerSocket;
		
		// A null server keeps whatever peerEP already holds.
		if (server != null)
			peerEP = server;
		if (triggerReverseSending!=null && triggerReverseSending)
			bidirectionalSending = triggerReverseSending;
	} 
	
	public static TimeControlledConnectionEndpoint createServer(SimNode ownNode, 
			Stack host, Boolean startSendingOnNewServerSocket, Stack.NetworkProtocol netP, FiveTuple.TransportProtocol transP, 
			Integer port, String congestionControl) {
		return new TimeControlledConnectionEndpoint(ownNode, host, true, startSendingOnNewServerSocket, null, null, null, null, netP, transP, port, congestionControl);
	}
	
	public static TimeControlledConnectionEndpoint createClient(SimNode ownNode, 
			Stack host, BidirectionalConnectionEndpoint server, 
			Boolean triggerReverseSending, String congestionControl) {
		return new TimeControlledConnectionEndpoint(ownNode, host, false, null, server, triggerReverseSending, 
				null, null, null, null, null, congestionControl);
	}
	
	public boolean isStartSendingOnNewServerSocket() {
		return startSendingOnNewServerSock;
	}
	
	public void setStartSendingOnNewServerSocket(boolean startSendingOnNewServerSocket) {
		this.startSendingOnNewServerSock = startSendingOnNewServerSocket;
	}

	public boolean isTriggerReverseSending() {
		return bidirectionalSending;
	}

	public void setTriggerReverseSending(boolean triggerReverseSendingNew) {
		this.bidirectionalSending = triggerReverseSendingNew;
	}
	
	public boolean isImmediateClose() {
		return hardStop;
	}
	
	public void setImmediateClose(boolean immediateCloseNew) {
		this.hardStop = immediateCloseNew;
	}
	
	@Override
	protected void newSocketCreated(ReaderWriter readerWriter) {
		// Applies TCP options first, then optionally starts sending and marks the connection to
		// close when done.
		final ConnectableL4Socket sock = readerWriter.getSocket();
		if(sock.getTransportProtocol() == FiveTuple.TransportProtocol.TCP) {
			if (congestionControlName!=null && !congestionControlName.isEmpty()) 
				{
				// The congestion-control option is deferred to a calendar event at the current
				// system time, whereas the connect path sets it inline.
				Calendar.getInstance().postEvent(new CalendarCallback() {
					@Override
					public void execute() {
						// IPPROTO_TCP, TCP_CONGESTION
						sock.setSockOpt(6, 13, congestionControlName.getBytes(StandardCharsets.US_ASCII));
					}
					
				}, null, Calendar.getInstance().getSystemTime()
				);
			}
			if(hardStop)
			{
				// SOL_SOCKET, SO_LINGER
				byte[] opt = new byte[8];
				// Byte 3 makes the first big-endian int 1 (on); the other four bytes stay 0,
				// giving a linger time of 0.
				opt[3] = 1;
				sock.setSockOpt(1, 13, opt);
			}
		}
		if (startSendingOnNewServerSock) {
			// A length -1 message, the same one that startSending sends.
			Message message = new Message();
			message.setLength(-1);
			readerWriter.send(message);
		}
		if (closeConnOnStop)
			readerWriter.setCloseWhenDone();
	}
	

	public FiveTuple connectAndGreedilySendto(BidirectionalConnectionEndpoint server) {
		return connectAndGreedilySendto(server, false);
	}
	
	public FiveTuple connectAndGreedilySendAndReceive(BidirectionalConnectionEndpoint server) {
		return connectAndGreedilySendto(server, true);
	}
	
	public FiveTuple connectAndGreedilySendto(BidirectionalConnectionEndpoint server, boolean bidirectional) {
		// Connects with the SEND_BUF_SIZE buffer, then sets socket options before any data is
		// queued.
		FiveTuple fiveTuple = connect(server, SEND_BUF_SIZE);
		ConnectableL4Socket sock = getReaderWriter(fiveTuple).getSocket();
		if(sock.getTransportProtocol() == FiveTuple.TransportProtocol.TCP) {
			if (congestionControlName!=null && !congestionControlName.isEmpty()) 
				{
				// IPPROTO_TCP, TCP_CONGESTION
				sock.setSockOpt(6, 13, congestionControlName.getBytes(StandardCharsets.US_ASCII));
				}
			if(hardStop)
			{
				// Eight bytes holding two ints, on = 1 and linger time 0, in big-endian order, as
				// for the server socket.
				ByteBuffer bbuf = ByteBuffer.allocate(8);
				IntBuffer ibuf = bbuf.asIntBuffer();
				ibuf.put(0, 1);
				ibuf.put(1, 0);
				// SOL_SOCKET, SO_LINGER
				sock.setSockOpt(1, 13, bbuf.array());
			}
		}
		startSending(fiveTuple);
		if (bidirectional)
			startRemoteSending(fiveTuple);
		if (closeConnOnStop)
			getReaderWriter(fiveTuple).setCloseWhenDone();
		return fiveTuple;
	}
	
	public void startSending(FiveTuple fiveTuple) {
		Message message = new Message();
		message.setLength(-1);
		getReaderWriter(fiveTuple).send(message);
	}
	
	public void startRemoteSending(FiveTuple fiveTuple) {
		Message message = new Message();
		message.setLength(-1);
		getReaderWriter(fiveTuple).sendFromRemote(message);
	}
	
	public void stopSending(FiveTuple fiveTuple) {
		// Stops by emptying the reader-writer's buffers; no close is requested here.
		getReaderWriter(fiveTuple).emptyBuffers();
	}
	
	public void stopRemoteSending(FiveTuple fiveTuple) {
		getReaderWriter(fiveTuple).getRemoteReaderWriter().emptyBuffers();
	}
	
	public void startSendAndReceive(FiveTuple fiveTupel) {
		startSending(fiveTupel);
		startRemoteSending(fiveTupel);
	}
	
	public void stopSendAndReceive(FiveTuple fiveTupel) {
		ReaderWriter readerWriter = getReaderWriter(fiveTupel);
		readerWriter.emptyBuffers();
		readerWriter.getRemoteReaderWriter().emptyBuffers();
	}
	
	public boolean isSending(FiveTuple fiveTupel) {
		// True while the reader-writer still has data queued.
		return getReaderWriter(fiveTupel).hasDataToSend();
	}
	
	@Override
	public void receive(Message message, FiveTuple fiveTuple) {
		//do nothing
	}
	
	/**
	 * The start event looks up connections only when it fires. It opens a new connection when the
	 * list is a single null or the last five-tuple has no reader-writer; otherwise it restarts
	 * sending on the most recent connection.
	 */
	protected void scheduleTransmission(PointInTime startTime, PointInTime stopTime) {
		Calendar.getInstance().postEvent(new CalendarCallback() {
			@Override
			public void execute() {
				FiveTuple[] fivs = getListOfFiveTuple();
				if( (fivs.length == 1 && fivs[0] == null) || (getReaderWriter(fivs[fivs.length-1]) == null) ) {
					connectAndGreedilySendto(peerEP, bidirectionalSending);
				} else {
					startSending(fivs[fivs.length-1]);
				}
			}
		}, null, startTime);
		// Example: start 10 s and stop 20 s posts both events; a stop of 0, or one equal to the
		// start, posts no stop event, so sending runs on.
		if(stopTime.isAfter(startTime))
		Calendar.getInstance().postEvent(new CalendarCallback() {
			@Override
			public void execute() {
				// At stopTime, stops both directions of the most recently listed connection.
				FiveTuple[] fivs = getListOfFiveTuple();
				stopSendAndReceive(fivs[fivs.length-1]);
			}
		}, null, stopTime);
	}
	
}
