/*
 * Entity that connects to a named server as soon as it is constructed. It optionally attaches a
 * greedy writer and always attaches a reader with no statistic, which only drains incoming data.
 * setLineWriter starts a sampling loop that writes the congestion window read from the socket
 * every 1 ms. No event token is kept, so every call to setLineWriter starts one more loop, and
 * none of them can be cancelled.
 */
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
import ikr.simlib.model.SimNode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Deprecated
public class GreedyTCPClientSingleStream extends Entity implements Tracing {
	
	public final ConnectableL4Socket socket;
	private Duration samplingInterval;
	private LineWriter writer;	
	
	public GreedyTCPClientSingleStream(SimNode ownNode, Stack stack, boolean write,
											final int sendBufferSize, String server,
			                                int port) 
        {
		super(ownNode);
		
		try
			{
			// An unresolvable server name becomes a SimulationException, and the entity is not
			// constructed.
			this.socket = stack.createClientL4Socket(InetAddress.getByName(server), port, FiveTuple.TransportProtocol.TCP);
			}
		catch (UnknownHostException e)
			{
			throw new SimulationException("Server address is invalid.");
			}
		
		if (write)
			{
			// The writer and reader are not kept in fields. They act only through the wakeup
			// callbacks they register on the socket.
			new GreedyNetStreamSocketWriter(this.socket, sendBufferSize);
			}
		new GreedyNetStreamSocketReader(this.socket, null);	
		}

	public ConnectableL4Socket getSocket()
		{
		return socket;
		}
	
	@Override
	public String getStatus()
		{
		return null;
		}

	@Override
	public String getStatus(String keyword)
		{
		// The socket is final and assigned in the constructor, so no null check is needed here.
		if (this.socket.isConnected())
			{
			// IPPROTO_TCP (6), TCP_INFO (11)
			ByteBuffer tcp_info = this.socket.getSockOpt(6, 11, 104);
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
		// The interval is only set here, so handleEvent can only be scheduled after setLineWriter
		// has run.
		this.samplingInterval = Duration.fromSeconds(0.001);
		// The first sample comes one interval (1 ms) after the call.
		Calendar.getInstance().postEvent(
				new CalendarCallback()
					{
					@Override
					public void execute()
						{
						GreedyTCPClientSingleStream.this.handleEvent();
						}
					}, null, Calendar.getInstance().getSystemTime()
								.plus(this.samplingInterval));
		}

	private void handleEvent()
		{
		String stat = this.getStatus(null);
		// A disconnected socket gives null, so nothing is written, but the loop goes on.
		if (stat != null)
			{
			this.writer.write(stat);
			}

		Calendar.getInstance().postEvent(
				new CalendarCallback()
					{
					@Override
					public void execute()
						{
						GreedyTCPClientSingleStream.this.handleEvent();
						}
					}, null, Calendar.getInstance().getSystemTime()
								.plus(this.samplingInterval));
		}

	}
