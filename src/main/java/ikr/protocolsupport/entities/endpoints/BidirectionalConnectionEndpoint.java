package ikr.protocolsupport.entities.endpoints;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.L4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.protocolsupport.tcpinterface.TCPInfo;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;
import ikr.protocolsupport.tcpinterface.actions.RemoteDisconnectAction;
import ikr.protocolsupport.tcpinterface.actions.WakeupCallback;
import ikr.simlib.entities.Entity;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.rate.RateStatistic;
import ikr.simlib.statistics.rate.StdRateStatistic;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * BidirectionalConnectionEndpoint supports the usage of an TCP stack and can handle several remote peers.
 */
public abstract class BidirectionalConnectionEndpoint extends Entity implements Tracing {

	/**
	 * Stack that creates every socket of this endpoint; its existing sockets are also scanned to
	 * find a free listening port.
	 */
	private final Stack stack;
	private L4Socket listeningSocket = null;
	/**
	 * Insertion-ordered, so getStatus() reports sockets in the order they were opened. Closed
	 * sockets keep their key with a null value, so they still count in getNumOfSockets() and still
	 * get a column in the status line.
	 */
	private final Map<FiveTuple, ReaderWriter> localSockets;
	/**
	 * Client ReaderWriters registered by connect() under their five-tuple. The entry waits here
	 * until the accepted socket with the same five-tuple arrives in newConnection, which pairs the
	 * two and removes it.
	 */
	private final Map<FiveTuple, ReaderWriter> remoteSockets;
	private LineWriter lineWriter = null;
	private final RateStatistic rateStatistic;
	
	protected static final int START_PORT = 1234;
	protected static final int SEND_BUF_SIZE = 2*16384;
	protected static final Stack.NetworkProtocol DEFAULT_LISTEN_NETWORK_PROTOCOL = Stack.NetworkProtocol.IPv4;
	protected static final FiveTuple.TransportProtocol DEFAULT_LISTEN_TRANSPORT_PROTOCOL = FiveTuple.TransportProtocol.TCP;
	
	protected Stack.NetworkProtocol listenNetP;
	protected FiveTuple.TransportProtocol listenTransP;
	protected String congestionControlName;
	protected boolean closeConnOnStop = false;
	
	protected BidirectionalConnectionEndpoint peerEP;
	
	
	public BidirectionalConnectionEndpoint(SimNode ownNode, Stack host) {
		super(ownNode);
		this.stack = host;
		this.localSockets = new LinkedHashMap<FiveTuple, ReaderWriter>();
		this.remoteSockets = new HashMap<FiveTuple, ReaderWriter>();
		this.rateStatistic = new StdRateStatistic(simNode.createChildNode("RateStatisticInBitPerSApplicationLayer"));
	}
	
	
	/**
	 * Returns the listening socket for the given network protocol, creating it if none exists.
	 * Throws an exception if an existing listening socket does not match.
	 * If the given network protocol is null a default one is used.
	 * 
	 * @param netProt the network protocol
	 * @return the listening socket.
	 */
	public L4Socket getListeningL4Socket(Stack.NetworkProtocol netProt) {
		return getListeningL4Socket(-1, netProt);
	}

	
	/**
	 * Returns the listening socket for the given port, creating it if none exists.
	 * Throws an exception if an existing listening socket does not match.
	 * 
	 * @param port the port
	 * @return the listening socket.
	 */
	public L4Socket getListeningL4Socket(int port) {
		return getListeningL4Socket(port, null);
	}

	
	/**
	 * Returns the listening socket for the given port and network protocol, creating it if none exists.
	 * Throws an exception if an existing listening socket does not match.
	 * 
	 * @param port the port
	 * @param netProt the network protocol
	 * @return the listening socket.
	 */
	public L4Socket getListeningL4Socket(Integer port, Stack.NetworkProtocol netProt) {
		return getListeningL4Socket(port, netProt, null);
	}

	/**
	 * Returns the listening socket which fits to the given parameters, creating it if none exists.
	 * Throws an exception if an existing listening socket does not match.
	 * 
	 * @param port the port
	 * @param netProt the network protocol
	 * @param transP the transport protocol
	 * @return the listening socket.
	 */
	public L4Socket getListeningL4Socket(Integer port, Stack.NetworkProtocol netProt, FiveTuple.TransportProtocol transP) {
		// The listening socket is created lazily on the first call. Later calls must agree with
		// it: a null protocol or a port of -1 means "any" and is not checked.
		if (this.listeningSocket == null) {
			this.listeningSocket = createListeningL4Socket(port, netProt, transP, SEND_BUF_SIZE);
		} else {
			if ((netProt != null) && !this.listenNetP.equals(netProt)) {
				throw new SimulationException(listenNetP.toString()+" listening socket already exists.");
			}
			if((transP != null) && !this.listenTransP.equals(transP)) {
				throw new SimulationException(listenTransP.toString()+" listening socket already exists.");
			}
			if((port != -1) && (port != this.listeningSocket.getPort())){
				throw new SimulationException("Existing listing socket has different port number.");
			}
		}
		return this.listeningSocket;
	}

	/**
	 * Always creates a new listening socket and replaces any existing one, with no consistency
	 * check.
	 */
	public L4Socket getListeningL4Socket() {
		this.listeningSocket = createListeningL4Socket(-1, null, null, SEND_BUF_SIZE);
		return this.listeningSocket;		
	}

	
	/**********************
	 * SOCKET MANAGEMENT *
	 **********************/
	
	protected L4Socket createListeningL4Socket(Integer port, Stack.NetworkProtocol netP, FiveTuple.TransportProtocol transP, final int readerWriterBufferSize) {
		if(netP != null)
			this.listenNetP = netP;
		else
			this.listenNetP = DEFAULT_LISTEN_NETWORK_PROTOCOL;
		
		if(transP != null)
			this.listenTransP = transP;
		else
			this.listenTransP = DEFAULT_LISTEN_TRANSPORT_PROTOCOL;
		
		// A null port is handled like -1 and means "pick the first free port".
		int myPort = port == null ? -1 : port; 
		
		HashSet<Integer> usedPorts = new HashSet<Integer>();
		for (L4Socket sock : this.stack.getSockets()) {
			usedPorts.add(sock.getPort());				
		}		
		
		// Scans upward from START_PORT past every port the stack already uses. For example, if
		// 1234 and 1235 are taken, 1236 is chosen. Above 65535 it fails.
		if(myPort == -1){
			myPort = START_PORT;
			while(usedPorts.contains(myPort) && (myPort <= 65535))
				myPort++;						
			if(myPort > 65535)
				throw new SimulationException("No free ports avaiable anymore.");
		}else{
			if(usedPorts.contains(myPort))
				throw new SimulationException("Socket with port number "+port+" already exists.");
		}
		
		this.listeningSocket = this.stack.createListeningL4Socket(myPort, new NewConnectionAction(){
			@Override
			public void newConnection(final ConnectableL4Socket socket) {
				FiveTuple fiveTuple = socket.getFiveTuple();
				final ReaderWriter socketReaderWriter = new ReaderWriter(socket, readerWriterBufferSize, fiveTuple);
				socket.registerWakeupCallbackForSocketLifetime(socketReaderWriter);
				socket.setRemoteDisconnectAction(new RemoteDisconnectAction() {
					
					@Override
					public byte[] remoteDisconnected(ConnectableL4Socket socket) {
						// remote peer (client) disconnected, thus socket must be removed
						final ConnectableL4Socket socket1 = socket;
						// Null instead of remove keeps the socket's key, so status columns do not
						// shift.
						localSockets.put(socket1.getFiveTuple(), null);
						CalendarCallback closeTCPLocally = new CalendarCallback(){
							public void execute() {
						// call for disconnect must be scheduled in calendar
							socket1.disconnect();
						}};
						// The disconnect runs as a calendar event at the current time, not
						// directly inside this callback.
						Calendar.getInstance().postEvent(closeTCPLocally, null, Calendar.getInstance().getSystemTime());
						return new byte[0];
					}
				});
				localSockets.put(fiveTuple, socketReaderWriter);
				
				// The client side must already have registered its ReaderWriter under this same
				// five-tuple in connect(). This method dereferences that entry without a null
				// check.
				ReaderWriter remoteSocket = remoteSockets.get(fiveTuple);
				socketReaderWriter.setRemoteSocket(remoteSocket);
				remoteSocket.setRemoteSocket(socketReaderWriter);
				remoteSockets.remove(fiveTuple);
				
				BidirectionalConnectionEndpoint.this.newSocketCreated(socketReaderWriter);
			}}, null, this.listenNetP, this.listenTransP);		
		return this.listeningSocket;
	}
	
	
	/**
	 * Callback if new socket is created.
	 * Register ReaderWriter in Entity if necessary.
	 * @param socket the ReaderWriter of the new socket
	 */
	protected abstract void newSocketCreated(ReaderWriter socket);
	
	
	/********************
	 * CONNECT TO PEER *
	 ********************/
	
	public FiveTuple connect(BidirectionalConnectionEndpoint server) {
		return connect(server, SEND_BUF_SIZE);
	}
	
	/**
	 * Connects to a BidirectionalConnectionEndpoint.
	 * @param server the endpoint holding the listening socket
	 * @param sendBufferSize size of the ReaderWriter's dummy data buffer
	 * @return the FiveTuple of the new connection
	 */
	protected FiveTuple connect(BidirectionalConnectionEndpoint server, final int sendBufferSize) {
		L4Socket serverLSocket = server.getListeningSocket();
		if (serverLSocket == null) {
			throw new SimulationException("No listing socket at server.");
		}
		
		// either both sockets must have same transport protocol or the server's listening socket must be generic
		assert(this.listenTransP == null || serverLSocket.getTransportProtocol() == this.listenTransP);
		
		InetAddress address = serverLSocket.getIP();
		// A wildcard listening address cannot be a connect target, so the server node's own IP for
		// its listen protocol is used instead.
		if(address.toString().equals("/0.0.0.0") || address.toString().equals("/0:0:0:0:0:0:0:0"))
			address = server.getIpAddress();
		int port = serverLSocket.getPort();
		ConnectableL4Socket socket = this.stack.createClientL4Socket(address, port, serverLSocket.getTransportProtocol());
		FiveTuple fiveTuple = socket.getFiveTuple();
		// Rebuilt with the resolved server address. The same tuple is the key registered at the
		// server and looked up again in newConnection.
		fiveTuple = new FiveTuple(fiveTuple.getProtocol(), fiveTuple.getClientIP(), address, fiveTuple.getClientPort(), port); 
		final ReaderWriter socketReaderWriter = new ReaderWriter(socket, sendBufferSize, fiveTuple);
		socket.registerWakeupCallbackForSocketLifetime(socketReaderWriter);
		socket.setRemoteDisconnectAction(new RemoteDisconnectAction() {
			
			@Override
			public byte[] remoteDisconnected(ConnectableL4Socket socket) {
				// remote peer (server) disconnected, thus the local socket is not needed anymore
				final ConnectableL4Socket socket1 = socket;
				localSockets.put(socket1.getFiveTuple(), null);
				socket1.disconnect();
				return new byte[0];
			}
		});

		// Registered at the server before the local map entry, so the pairing entry exists when
		// the server accepts.
		server.registerRemoteSocket(fiveTuple, socketReaderWriter);
		localSockets.put(fiveTuple, socketReaderWriter);
		newSocketCreated(socketReaderWriter);
		return fiveTuple;
	}
	
	private void registerRemoteSocket(FiveTuple fiveTuple, ReaderWriter socketReaderWriter) {
		this.remoteSockets.put(fiveTuple, socketReaderWriter);
	}


	/**
	 * Returns the IP address of this node.
	 * @return the IP address of this node.
	 */
	private InetAddress getIpAddress() {
		try {
			return InetAddress.getByName(this.stack.getIpAddress(this.listenNetP));
		} catch (UnknownHostException e) {
			throw new SimulationException("Server address is invalid.");
		}
	}


	/*******************
	 * GETTER / SETER *
	 *******************/

	protected L4Socket getListeningSocket() {
		return this.listeningSocket;
	}
	
	protected ReaderWriter getReaderWriter(FiveTuple fiveTuple) {
		return this.localSockets.get(fiveTuple);
	}
	
	protected int getNumOfSockets() {
		return this.localSockets.size();
	}
	
	protected FiveTuple[] getListOfFiveTuple() {
		return this.localSockets.keySet().toArray(new FiveTuple[1]);
	}
	
	protected void send(Message message, FiveTuple fiveTuple) {
		ReaderWriter readerWriter = getReaderWriter(fiveTuple);
		readerWriter.send(message);
	}

	public Stack getStack() {
		return this.stack;
	}

	protected abstract void receive(Message message, FiveTuple fiveTuple);
	
	
	/**
	 * ReaderWriter handles the incoming and outgoing data at a socket. 
	 */
	protected class ReaderWriter implements WakeupCallback {
		
		// Socket the ReaderWriter uses.
		private final ConnectableL4Socket socket;
		// Socket's FiveTuple
		private final FiveTuple localFiveTuple;
		// Peer's ReaderWriter.
		private ReaderWriter remoteSocket = null;
		private boolean closeWhenDone = false;
		private final byte[] DUMMY_DATA;
		// Data that should be sent by local socket.
		private LinkedList<Message> sendBuffer = new LinkedList<Message>();
		// Current Message read from send buffer 
		private Message currMessage = null;
		// Read pointer indicating which data of current message was already copied to the network buffer. 
		private int readPointer = 0;
		private LinkedList<Message> remoteReceiveBuffer = new LinkedList<Message>();
		// Messages for the peer's ReaderWriter to send, handed over before the two were paired.
		private LinkedList<Message> remoteSendBuffer = new LinkedList<Message>();
		private long bytesReceived = 0;
		
		protected ReaderWriter(ConnectableL4Socket socket, int sendBufferSize, FiveTuple fiveTuple) {
			this.socket = socket;
			this.localFiveTuple = fiveTuple;
			this.DUMMY_DATA = new byte[sendBufferSize];
		}
		
		
		
		protected void setRemoteSocket(ReaderWriter readerWriter) {
			this.remoteSocket = readerWriter;
			while (!this.remoteSendBuffer.isEmpty())
				readerWriter.send(this.remoteSendBuffer.remove());
		}		
		
		/**
		 * The peer's ReaderWriter sends the message; until the two are paired it waits here.
		 */
		protected void sendFromRemote(Message message) {
			if (this.remoteSocket == null)
				this.remoteSendBuffer.add(message);
			else
				this.remoteSocket.send(message);
		}

		/**
		 * Keeps sending until the stack accepts less than was offered or nothing at all, or until
		 * nothing is left to send.
		 */
		private void sendData() {
			if(!(this.socket.isConnected()))
				return;
			boolean bufferSpaceAvailable = true;
			while(bufferSpaceAvailable) {
				int transmitted = 0;
				try {
					// If no message is currently being sent, get the next message from the sendBuffer and 
					// put it into the remoteReceiveBuffer, noting that this message already has been sent (is in transit).
					if ((this.currMessage == null) && !this.sendBuffer.isEmpty()){
						this.currMessage = this.sendBuffer.remove();
						// A message is appended here as soon as its sending starts. The peer's
						// read() uses this list to find message boundaries in the byte stream.
						this.remoteReceiveBuffer.add(this.currMessage);
					}
					// If there is a message to send
					if(this.currMessage != null){
						long sizeOfRemainingDataToSend = this.currMessage.getLength() - this.readPointer;
						// Used for sending dummy data (length = -1) without having the bits actually created). Dummy data is used for triggering a socket.
						if(sizeOfRemainingDataToSend == -1){
							transmitted = this.socket.sendData(this.DUMMY_DATA);
							if(transmitted < this.DUMMY_DATA.length)
								bufferSpaceAvailable = false;
						// Normal case for messages with positive remaining size. 
						}else if(sizeOfRemainingDataToSend > 0) {
							// Chunks are capped at SEND_BUF_SIZE (32768). For example, a
							// 100000-byte message goes out as 32768, 32768, 32768 and 1696 bytes,
							// provided the stack accepts each chunk in full.
							int size = (int) Math.min(sizeOfRemainingDataToSend, SEND_BUF_SIZE);
							if(this.currMessage instanceof DataMessage) {
								byte[] bytes = ((DataMessage)this.currMessage).getCopy(this.readPointer, size);
								transmitted = this.socket.sendData(bytes, 0, size);
							} else {
								transmitted = this.socket.sendData(this.DUMMY_DATA, 0, size);								
							}
							assert(transmitted >= 0 && transmitted <= size);
							if(transmitted < size)
								bufferSpaceAvailable = false;
							this.readPointer += transmitted;
							
						}
						// After trying to send data check if the current size of the remaining data to send is zero and reset the status of this port.
						if((this.currMessage.getLength() - this.readPointer) == 0) {
							this.currMessage = null;
							this.readPointer = 0;
							// If no message is left queued, all data has been sent and the socket can now be closed
							// (meaning a disconnect call will be triggered). 
							if(this.closeWhenDone && this.sendBuffer.isEmpty()){
								// Clear the socket's entries in the local and remote socket maps
								BidirectionalConnectionEndpoint.this.localSockets.put(this.socket.getFiveTuple(),null);
								// Also clears the peer's entry, keyed by the peer five-tuple, in
								// the remote map.
								BidirectionalConnectionEndpoint.this.remoteSockets.put(this.socket.getFiveTuple().getPeerFiveTuple(),null);
								this.socket.disconnect();
							}
						}
					}else{
						if(this.closeWhenDone){
							BidirectionalConnectionEndpoint.this.localSockets.put(this.socket.getFiveTuple(),null);
							BidirectionalConnectionEndpoint.this.remoteSockets.put(this.socket.getFiveTuple().getPeerFiveTuple(),null);
							this.socket.disconnect();
						}
					}
				} catch (ConnectableL4Socket.ReceiverDisconnectedException e) {
					transmitted = 0;
					this.socket.disconnect();
				}
				if(transmitted == 0)
					bufferSpaceAvailable = false;
			}		
		}
		
		private void read() {
			if(this.socket != null) {
				// Reads at most 16000 bytes per wakeup. If no peer ReaderWriter is paired, the
				// bytes read are discarded uncounted.
				byte[] readBuffer = this.socket.readData(16000);
				if((readBuffer != null) && (this.remoteSocket != null)){
					bytesReceived += readBuffer.length;
					// The rate statistic is fed in bits.
					rateStatistic.update(readBuffer.length*8);
					LinkedList<Message> receiveBuffer = this.remoteSocket.remoteReceiveBuffer;
					// Every message whose bytes have all arrived is delivered, in order. For a
					// 40000-byte message, reads of 16000, 16000 and 8000 reach 40000; the message is
					// delivered and the counter drops back to 0. Dummy messages (length -1) are never
					// delivered.
					while (!receiveBuffer.isEmpty()) {
						long messageLength = receiveBuffer.getFirst().getLength();
						if(messageLength > 0 && messageLength <= bytesReceived){
							bytesReceived -= messageLength;
							Message message = receiveBuffer.removeFirst();
							receive(message, this.localFiveTuple);
							if(closeWhenDone && receiveBuffer.isEmpty()){
								localSockets.put(this.socket.getFiveTuple(),null);
								this.socket.disconnect();
							}
						} else {
							break;
						}
					}
					if (lineWriter != null) {
						lineWriter.write(getStatus());
					}
				}
			}
		}
			
		
		
		@Override
		public void wakeup() {
			// Sends first, then reads, on every stack wakeup.
			sendData();
			read();
		}

		/**
		 * Once set, the socket disconnects as soon as its send queue drains or the last expected
		 * message arrives. Its map entry is then set to null.
		 */
		protected void setCloseWhenDone(){
			this.closeWhenDone = true;
		}
		
		protected void send(Message message) {
			this.sendBuffer.add(message);
			sendData();
		}
		
		protected void emptyBuffers() {
			this.sendBuffer.clear();
			this.remoteReceiveBuffer.clear();
			this.currMessage = null;
			if(closeWhenDone){
				localSockets.put(this.socket.getFiveTuple(),null);
				this.socket.disconnect();
			}
		}
		
		protected boolean hasDataToSend() {
			// True only when nothing is queued and no message is partly sent.
			return (this.sendBuffer.isEmpty() && this.currMessage == null);
		}
		
		protected ReaderWriter getRemoteReaderWriter() {
			return this.remoteSocket;
		}
		
		protected ConnectableL4Socket getSocket() {
			return this.socket;
		}
		
	}

	public java.nio.ByteBuffer getSocketOpt(FiveTuple fiveTuple, int level, int name, int len){
		return this.getReaderWriter(fiveTuple).getSocket().getSockOpt(level, name, len);
	}
	
	protected void setSocketOpt(FiveTuple fiveTuple, int level, int name, byte[] value){
		this.getReaderWriter(fiveTuple).getSocket().setSockOpt(level, name, value);
	}
	
	
	/*****************
	 * Tracing stuff *
	 *****************/
	
	@Override
	public String getStatus() {
		return getStatus(null);
	}
	
	@Override
	public String getStatus(String keyword) {
		StringBuilder status = new StringBuilder();
		String delimiter = ";";
		
		if (this.lineWriter != null) {
			delimiter = this.lineWriter.getDelimiter();
		}
		// Each keyword, split on the delimiter, yields one value per socket. For example, two
		// sockets and "snd_cwnd;snd_ssthresh" give "a;b;c;d".
		String[] keywords = keyword == null ? new String[0] : keyword.split(delimiter);
		Iterator<ReaderWriter> i = this.localSockets.values().iterator();
	
		ByteBuffer retval = null;
		TCPInfo tinfo = null;
		
		while(i.hasNext()) {
			ReaderWriter entry = i.next();
			retval = null;
			tinfo = null;
			// Closed, non-TCP or unconnected sockets report zeros, one per keyword, so the column
			// count stays fixed.
			if ((entry != null) && (entry.getSocket().getTransportProtocol() == FiveTuple.TransportProtocol.TCP)) {
				if (entry.getSocket().isConnected()) {
					// The returned buffer is parsed by TCPInfo below.
					retval = entry.getSocket().getSockOpt(6, 11, 104);
				}
			}
			if (retval == null) {
				if (keyword == null) {
					status.append("0");
				} else {
					for (int j = 0; j < keywords.length-1; j++) {
						status.append("0");
						status.append(delimiter);
					}
					status.append("0");
				}
			} else {				
				tinfo = new TCPInfo(retval);
				if (keyword == null) {
					status.append(tinfo.getMember("snd_cwnd"));	
				} else {
					for (int j = 0; j < keywords.length-1; j++) {
						status.append(tinfo.getMember(keywords[j]));
						status.append(delimiter);
					}
					status.append(tinfo.getMember(keywords[keywords.length-1]));
				}
			}
			if(i.hasNext()) 
				status.append(delimiter);
			
		}		
		
		// "oneCwnd" returns only the congestion window of the last socket
		if (keyword != null && keyword.equals("oneCwnd")) {
			if (tinfo != null) return tinfo.getMember("snd_cwnd");
			else return "0";			
		}
		return status.toString();		
	}

	@Override
	public String getHeader() {
		return "# sshthres and cwnd of all sockets (pair-wise)";
	}
	
	@Override
	public void setLineWriter(LineWriter writer) {
		this.lineWriter = writer;
	}
}
