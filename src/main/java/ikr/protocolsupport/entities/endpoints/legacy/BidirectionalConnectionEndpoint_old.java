/*
 * Simulation entity that either opens a listening TCP socket or connects as a client on a given
 * stack, and gives each connection a reader and a writer callback. The reader adds received byte
 * counts to a rate statistic, and the writer keeps filling the send buffer with zero-filled
 * arrays. The overloads fill in defaults: port 1234, IPv4 and 32768-byte chunks. The socket field
 * holds the socket created most recently. getIPAddress and write use that field, so one of the
 * create or connect methods must run before them.
 */
package ikr.protocolsupport.entities.endpoints.legacy;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.L4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;
import ikr.protocolsupport.tcpinterface.actions.WakeupCallback;
import ikr.simlib.entities.Entity;
import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.rate.RateStatistic;
import ikr.simlib.statistics.rate.StdRateStatistic;

import java.net.InetAddress;

@Deprecated
public class BidirectionalConnectionEndpoint_old  extends Entity
	{
	
	private final RateStatistic rateStatistic;
	private final Stack stack;
    private ConnectableL4Socket socket;
    private BidirectionalConnectionEndpoint_old server;
    
    private final int startPort = 1234;
    /**
     * 2 * 16 * 1024 = 32768 bytes. This is the default chunk size for the writer, and also the
     * array length used by write().
     */
    private final int sendBufferSize = 2 * 16 * 1024;
    private static final Stack.NetworkProtocol prot = Stack.NetworkProtocol.IPv4;
    
    public BidirectionalConnectionEndpoint_old(SimNode ownNode, Stack host)
		{
		super(ownNode);
		this.stack = host;
		
		rateStatistic = new StdRateStatistic(this.simNode.createChildNode("RateStatistic"));
		}

    public L4Socket createListeningTCPSocket(Stack.NetworkProtocol prot)
    	{
    	return createListeningTCPSocket(startPort, prot, sendBufferSize);
    	}
    
    public L4Socket createListeningTCPSocket(int port)
    	{
    	return createListeningTCPSocket(port, prot, sendBufferSize);
    	}
    
    public L4Socket createListeningTCPSocket()
		{
    	return createListeningTCPSocket(startPort, prot, sendBufferSize);
		}    
    
    public L4Socket createListeningTCPSocket(final int port, final Stack.NetworkProtocol prot,
    		                                 final int sendBufferSize)
		{
    	// The stack calls newConnection once for each accepted connection, and the reader and
    	// writer go on that accepted socket. this.socket keeps the listening socket that the stack
    	// returns.
    	this.socket = (ConnectableL4Socket) this.stack.createListeningL4Socket(port, 
    			new NewConnectionAction() {
					
					@Override
					public void newConnection(ConnectableL4Socket socket)
						{
						// Both callbacks are registered on the same socket, so each wakeup of that
						// socket triggers a read attempt and a send attempt.
						socket.registerWakeupCallbackForSocketLifetime(new Reader(socket));
						socket.registerWakeupCallbackForSocketLifetime(new Writer(socket, sendBufferSize));
						}
				}, null, prot, FiveTuple.TransportProtocol.TCP);
    	return this.socket;
		}
    
    public L4Socket connect(BidirectionalConnectionEndpoint_old server)
    	{
    	return connect(server, startPort, sendBufferSize);
    	}
    
    public L4Socket connect(BidirectionalConnectionEndpoint_old server,
    		                final int port)
    	{
    	return connect(server, port, sendBufferSize);
    	}
    
    public L4Socket connect(BidirectionalConnectionEndpoint_old server,
			                final int port, final int sendBufferSize)
    	{
		// server.getIPAddress() dereferences the server's socket field. The server must therefore
		// have created its listening socket before this call, or a NullPointerException follows.
		this.socket = this.stack.createClientL4Socket(server.getIPAddress(), port, FiveTuple.TransportProtocol.TCP);
		this.socket.registerWakeupCallbackForSocketLifetime(new Reader(this.socket));
		this.socket.registerWakeupCallbackForSocketLifetime(new Writer(this.socket, sendBufferSize));
		return this.socket;
    	}
    
    public InetAddress getIPAddress()
    	{
    	return this.socket.getIP();
    	}
    
    public void write(byte[] payload)
    	{
    	this.socket.sendData(payload);
    	}
    
    public void write()
    	{
    	// Sends a zero-filled array sized by the field (32768), not by any sendBufferSize that was
    	// passed to connect or createListeningTCPSocket.
    	write(new byte[this.sendBufferSize]);
    	}
    
    private class Reader implements WakeupCallback
		{
		
		private final ConnectableL4Socket socket;

		public Reader(ConnectableL4Socket socket)
			{
			this.socket = socket;
			}

		public void read()
			{
			if (this.socket != null)
				{
				// Asks for at most 16000 bytes per wakeup. A null result adds nothing to the
				// statistic.
				byte[] readBuffer = this.socket.readData(16000);
				if (readBuffer != null)
					{
					// TODO Track goodput rather 
					rateStatistic.update(readBuffer.length);
					}
				}
			}

		@Override
		public void wakeup()
			{
			this.read();
			}

		}
		
	private class Writer implements WakeupCallback
		{
		
		private final ConnectableL4Socket socket;
		private final byte[]DUMMY_DATA;

		public Writer(ConnectableL4Socket socket, int sendBufferSize)
			{
			this.socket = socket;
			// The array is never filled, so only its length matters: it sets how many bytes each
			// sendData call offers.
			this.DUMMY_DATA = new byte[sendBufferSize];
			}

		private void sendData()
			{
			if (!this.socket.isConnected())
				{
				return;
				}

			boolean bufferSpaceAvailable = true;
			// Keeps offering full chunks until sendData reports 0 bytes accepted. Sending then
			// waits for the next wakeup.
			while (bufferSpaceAvailable)
				{
				int transmitted;
				try
					{
					transmitted = this.socket.sendData(this.DUMMY_DATA);
					}
				catch (ConnectableL4Socket.ReceiverDisconnectedException e)
					{
					transmitted = 0;
					// A disconnected receiver ends the loop through transmitted = 0 and closes
					// this side. After that, later wakeups stop at the isConnected check.
					this.socket.disconnect();
					}

				if (transmitted == 0)
					{
					bufferSpaceAvailable = false;
					}
				}
			}

		@Override
		public void wakeup()
			{
			this.sendData();
			}

		}
	}
