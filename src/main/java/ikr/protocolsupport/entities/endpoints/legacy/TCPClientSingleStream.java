package ikr.protocolsupport.entities.endpoints.legacy;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.entities.Entity;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Simple IKRSIM TCP client that will transmit one message to a remote server when it receives one from its generator.
 * After transmission, it will disconnect the TCP connection if closeWhenDone is set (the default).
 *
 */
@Deprecated
public class TCPClientSingleStream extends Entity {

	public final Stack stack;
	
	public final int sendBufferSize;
	
	public final String server;
	
	public final int port;
	
	private InputPort input;
	
	private final boolean closeWhenDone;
	
	/**
	 * Kept across flows and reused while it is still connected and closeWhenDone is off. A new
	 * socket is created once it is null or disconnected, and for every flow with closeWhenDone.
	 */
	private ConnectableL4Socket socket;
	
	/**
	 * Create a {@link Entity} simulating a TCP client that disconnects when sending is done.
	 * 
	 * @param ownNode				{@link SimNode} containing this {@link Entity}
	 * @param stack					{@link Stack} to be simulated
	 * @param sendBufferSize		Size in bytes of allowed sending per L4 wakeup notification.
	 */
	public TCPClientSingleStream(SimNode ownNode, Stack stack, int sendBufferSize, String server, int port) {
		this(ownNode, stack, sendBufferSize, server, port, true);
	}
	
	/**
	 * Create a {@link Entity} simulating a TCP client.
	 * 
	 * @param ownNode				{@link SimNode} containing this {@link Entity}
	 * @param stack					{@link Stack} to be simulated
 	 * @param sendBufferSize		Size in bytes of allowed sending per L4 wakeup notification.
	 * @param closeWhenDone			true if the TCP client should disconnect when sending is done.
	 */
	public TCPClientSingleStream(SimNode ownNode, Stack stack, int sendBufferSize, String server, int port, boolean closeWhenDone) {
		super(ownNode);
		this.stack = stack;
		this.sendBufferSize = sendBufferSize;
		this.server = server;
		this.port = port;
		this.closeWhenDone = closeWhenDone;
		input = new InputPort(this){			
			@Override
			public void handleMessageIndication(Message msg) {
				// The message is pulled from the port with getMessage; the msg argument is not
				// used.
				Message message = input.getMessage();
				sendFlow(message);
			}
		};			
	}
		
	// Functionality_____________________________________________________________
		
	private void sendFlow(Message flow) {
		
		// 1. Instantiate connection if necessary
		if((socket == null) || (!socket.isConnected()) || closeWhenDone) {
			try {
				// A fresh socket may not be connected yet. The writer queues the data and sends it
				// from the wakeup callback once the connection is up.
				socket = stack.createClientL4Socket(InetAddress.getByName(server), port, FiveTuple.TransportProtocol.TCP);
			} catch (UnknownHostException e) {
				// A server name that cannot be resolved aborts the simulation.
				throw new SimulationException("Server address is invalid.");
			}
		}
				
		// 2. Send flow through a NetStreamSocketWriter
		NetStreamSocketWriter socketWriter = new NetStreamSocketWriter(socket, sendBufferSize, closeWhenDone);
		
		socketWriter.write(flow);
	}
	

}
