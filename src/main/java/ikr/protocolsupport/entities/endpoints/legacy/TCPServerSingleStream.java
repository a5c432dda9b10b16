package ikr.protocolsupport.entities.endpoints.legacy;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;
import ikr.protocolsupport.tcpinterface.actions.WakeupCallback;
import ikr.simlib.entities.Entity;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.output.SynchronousOutputPort;

/**
 * Accepts TCP connections and reads one length-prefixed flow per connection. Each completed flow
 * is forwarded on the output port.
 */
@Deprecated
public class TCPServerSingleStream extends Entity{

	// Ports_____________________________________________________________________
	
	private SynchronousOutputPort output;
	
	// Construction______________________________________________________________	
	
	/**
	 * Create a TCP server endpoint. As always, if the simulation engine says that the same server
	 * is created twice (i.e. same stack and same port), regardless of the server class, then the simulation will fail
	 * due to the same service (tcp socket) being bound twice.
	 * 
	 * @param ownNode				{@link SimNode} containing this {@link Entity}.
	 * @param simStackSimulation	The stack we wish to use.
	 * @param port					Listening port.
	 */
	public TCPServerSingleStream(SimNode ownNode, Stack simStackSimulation, int port) {
		this(ownNode, simStackSimulation, port, Stack.NetworkProtocol.IPv4);
	}
	
	/**
	 * Create a TCP server endpoint. As always, if the simulation engine says that the same server
	 * is created twice (i.e. same stack and same port), regardless of the server class, then the simulation will fail
	 * due to the same service (tcp socket) being bound twice.
	 * 
	 * @param ownNode				{@link SimNode} containing this {@link Entity}.
	 * @param simStackSimulation	The stack we wish to use.
	 * @param port					Listening port.
	 * @param prot					The network protocol to use. 
	 */
	public TCPServerSingleStream(SimNode ownNode, Stack simStackSimulation, int port, Stack.NetworkProtocol prot) {
		super(ownNode);
		
		this.output = new SynchronousOutputPort(this);
		
		// Binds the listening socket once for this port and protocol. Every accepted connection
		// gets its own MyReader, so reads of parallel connections do not mix.
		simStackSimulation.createListeningL4Socket(port, new NewConnectionAction(){
			
			@Override
			public void newConnection(ConnectableL4Socket sock) {
				
				// When the peer disconnects, the socket is closed on this side as well.
				sock.setRemoteDisconnectActionToCloseSocket();
				
				// The reader is woken for the whole lifetime of the socket and may see data arrive
				// over many wakeups.
				sock.registerWakeupCallbackForSocketLifetime(new MyReader(sock));				
			}			
		}, null, prot, FiveTuple.TransportProtocol.TCP);
	}
	
	
	// Functionality_____________________________________________________________
	
	private class MyReader implements WakeupCallback {

		private final ConnectableL4Socket socket;
		
		private final NetStreamSocketReader reader;		

		// Construction______________________________________________________________
		
		public MyReader(ConnectableL4Socket socket) {
			this.socket = socket;
			reader = new NetStreamSocketReader();
		}
		
		// Methods___________________________________________________________________
		
		public void read() {
			
			// The same reader is kept across wakeups, so one flow may be assembled over several
			// reads. Once it is complete, the connection is closed and the flow is sent on.
			if(!reader.isComplete()) {
				reader.read(socket);
			
				// Do we have a complete header and flow? Only the read that completes it sends it on.
				if(reader.isComplete()) {
				
					// Disconnect as we are done transmitting
					socket.disconnect();
				
					// Let the flow be sent
					output.sendMessage(reader.getMessage());
				}
			}
		}
		
		@Override
		public void wakeup() {
			read();			
		}
	}	
}
