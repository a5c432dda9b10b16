package ikr.protocolsupport.entities.endpoints.legacy;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.entities.Entity;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sends each message that arrives on the input port as one flow over a TCP connection, reused
 * while it is still connected and closeWhenDone is off. It logs the congestion window every 1 ms
 * once a LineWriter is set.
 */
@Deprecated
public class LoggingTCPClientSingleStream extends Entity implements Tracing {
	
	public final Stack stack;
	public final int sendBufferSize;
	public final String server;
    public final int port;
	
	private InputPort input;
	private final boolean closeWhenDone;
	
	private ConnectableL4Socket socket;
	
	private LineWriter writer;
	private final Duration samplingInterval;
	
	public LoggingTCPClientSingleStream(SimNode ownNode, Stack stack, int sendBufferSize, String server, int port) 
        {
		// closeWhenDone defaults to true.
		this(ownNode, stack, sendBufferSize, server, port, true);
		}
	
	public LoggingTCPClientSingleStream(SimNode ownNode, Stack stack, int sendBufferSize, String server, int port, boolean closeWhenDone)
        {
		super(ownNode);
		this.stack = stack;
		this.sendBufferSize = sendBufferSize;
        this.server = server;
        this.port = port;
		this.closeWhenDone = closeWhenDone;
		this.samplingInterval = Duration.fromSeconds(0.001);
		
		this.input = new InputPort(this) {
			
			@Override
			public void handleMessageIndication(Message msg)
				{
				Message message = LoggingTCPClientSingleStream.this.input.getMessage();
				sendFlow(message);
				}
			};
		}

	private void sendFlow(Message flow)
		{
		// A connection is created on the first flow, again once the last one is closed, and for
		// every flow with closeWhenDone, whose writer closes it.
		if (this.socket == null || !this.socket.isConnected() || this.closeWhenDone)
			{
			try
				{
				this.socket = this.stack.createClientL4Socket(InetAddress.getByName(this.server), this.port, FiveTuple.TransportProtocol.TCP);
				}
			catch (UnknownHostException e)
				{
				throw new SimulationException("Server address is invalid.");
				}
			}
		
		// Every flow gets a new writer on the current socket, and closeWhenDone is passed on to
		// each of them.
		NetStreamSocketWriter socketWriter = new NetStreamSocketWriter(this.socket, this.sendBufferSize, this.closeWhenDone);
		
		socketWriter.write(flow);
		// TODO Maybe we should read from the socket so that we can do bi-directional communication
		}
	
	@Override
	public String getStatus()
		{
		return null;
		}

	/**
	 * Always returns null. The tracing output is written directly by captureTracePoint instead.
	 */
	@Override
	public String getStatus(String keyword)
		{
		return null;
		}

	@Override
	public String getHeader()
		{
		return "# timestamp;cwnd";
		}

	/**
	 * Writes the header and starts a sampling chain 1 ms from now. Every call writes the header
	 * again and starts another chain.
	 */
	@Override
	public void setLineWriter(LineWriter writer)
		{
		this.writer = writer;
		this.writer.writeHeader(this.getHeader());
		
		Calendar.getInstance().postEvent(
				new CalendarCallback()
					{
					@Override
					public void execute()
						{
						LoggingTCPClientSingleStream.this.captureTracePoint();
						}
					}, null, Calendar.getInstance().getSystemTime().plus(this.samplingInterval));
		}

	private void captureTracePoint()
		{
		// Before the first flow, or after a disconnect, no line is written but sampling continues.
		if (this.socket != null && this.socket.isConnected())
			{
			// IPPROTO_TCP (6), TCP_INFO (11)
			ByteBuffer tcp_info = this.socket.getSockOpt(6, 11, 104);
			assert tcp_info != null;
			tcp_info.order(ByteOrder.LITTLE_ENDIAN);
			tcp_info.position(80); // jump to tcpi_snd_cwnd
			int cwnd = tcp_info.getInt();
			this.writer.write(Integer.toString(cwnd));
			}

		Calendar.getInstance().postEvent(
				new CalendarCallback()
					{
					@Override
					public void execute()
						{
						LoggingTCPClientSingleStream.this.captureTracePoint();
						}
					},
				null, Calendar.getInstance().getSystemTime().plus(this.samplingInterval));
		}
	
	}
