/*
 * Entity that opens a TCP client connection to a named server at a given start time and attaches a
 * greedy writer to it. Once setLineWriter is called, it samples the sender's congestion window
 * from the socket every 1 ms and writes it out. The socket stays null until the start event runs,
 * so the status and sampling code must handle a missing socket. The event token always refers to
 * the next pending sample, which lets setLineWriter cancel an earlier sampling chain.
 */
package ikr.protocolsupport.entities.endpoints.legacy;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.entities.Entity;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.EventToken;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.model.SimNode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Deprecated
public class GreedyStartTCPClientSingleStream extends Entity implements Tracing {
	
	public ConnectableL4Socket socket;
	public GreedyNetStreamSocketWriter socketWriter;
	private Stack stack;
    private String server;
    private int port;
    private EventToken socketObservationEventToken;
    /**
     * 0.001 s, so there is one trace sample per millisecond of simulated time.
     */
    private Duration samplingInterval = Duration.fromSeconds(0.001);
    private int sendBufferSize;

	private PointInTime startTime;

    private LineWriter writer;	
	
	public GreedyStartTCPClientSingleStream(SimNode ownNode, Stack stack,
											final int sendBufferSize, String server,
			                                int port, final PointInTime startTime) 
        {
		super(ownNode);
		this.stack = stack;
		this.server = server;
		this.port = port;
		this.sendBufferSize = sendBufferSize;
		this.startTime = startTime;
		
		// The connection event fires at startTime, or at the current time if the calendar has
		// already passed it. For example, with startTime = 2 s and now = 5 s, it fires at 5 s
		// instead of being posted in the past.
		Calendar.getInstance().postEvent(new CalendarCallback()
			{
			@Override
			public void execute()
				{
				try
					{
					// The server string is resolved with InetAddress.getByName. A name that cannot
					// be resolved is turned into a SimulationException, which stops the event.
					GreedyStartTCPClientSingleStream.this.socket = GreedyStartTCPClientSingleStream.this.stack.createClientL4Socket(InetAddress.getByName(GreedyStartTCPClientSingleStream.this.server), GreedyStartTCPClientSingleStream.this.port, FiveTuple.TransportProtocol.TCP);
					}
				catch (UnknownHostException e)
					{
					throw new SimulationException("Server address is invalid.");
					}
				// Attaches the writer only once, and only if the stack returned a socket.
				if (GreedyStartTCPClientSingleStream.this.socket != null && GreedyStartTCPClientSingleStream.this.socketWriter == null)
					{
					GreedyStartTCPClientSingleStream.this.socketWriter = new GreedyNetStreamSocketWriter(GreedyStartTCPClientSingleStream.this.socket, GreedyStartTCPClientSingleStream.this.sendBufferSize);
					}
				}
			}, null, Calendar.getInstance().getSystemTime().isAfter(startTime) ? Calendar.getInstance().getSystemTime() : startTime);		
		}

	@Override
	public String getStatus()
		{
		return null;
		}

	@Override
	public String getStatus(String keyword)
		{
		if (this.socket != null && this.socket.isConnected())
			{
			// IPPROTO_TCP (6), TCP_INFO (11)
			ByteBuffer tcp_info = this.socket.getSockOpt(6, 11, 104);
			// The option is requested as 104 bytes, and the int read at offset 80 is reported as
			// the congestion window.
			assert tcp_info != null;
			tcp_info.order(ByteOrder.LITTLE_ENDIAN);
			tcp_info.position(80); // jump to tcpi_snd_cwnd
			int cwnd = tcp_info.getInt();
			return Integer.toString(cwnd);
			}
		else
			{
			return null;
			}
		}

	@Override
	public String getHeader()
		{
		return "#time;cwnd";
		}

	@Override
	public void setLineWriter(LineWriter writer)
		{
		this.writer = writer;

		// Cancels the pending sample of an earlier call, so calling setLineWriter twice does not
		// leave two sampling chains running.
		if (this.socketObservationEventToken != null)
			{
			this.socketObservationEventToken.cancel();
			}
		// The first sample runs at the later of now and startTime, so sampling does not begin
		// before the connection attempt.
		this.socketObservationEventToken = Calendar.getInstance().postEvent(
				new CalendarCallback()
					{
					@Override
					public void execute()
						{
						GreedyStartTCPClientSingleStream.this.captureTracePoint();
						}
					}, null, Calendar.getInstance().getSystemTime().selectLatest(this.startTime));
		}

	private void captureTracePoint() {
		String stat = this.getStatus(null);
        // While the socket is missing or not connected, nothing is written, but the next sample is
        // still scheduled.
        if (stat != null)
		{
		this.writer.write(stat);
		}

		// Stores the new token so that a later setLineWriter cancels this pending sample rather
		// than one that has already run.
		this.socketObservationEventToken = Calendar.getInstance().postEvent(
						new CalendarCallback()
							{
							@Override
							public void execute()
								{
								GreedyStartTCPClientSingleStream.this.captureTracePoint();
								}
							}, null, Calendar.getInstance().getSystemTime()
								 .plus(this.samplingInterval));
		}
	
	}
