/*
 * Stand-in for the TCP/IP stack of a virtual host, which the caller of this library hands in as a
 * Stack (outside code, not part of this repository and not rebuilt here; see README).
 */
package standin.hoststack;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.L4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.protocolsupport.tcpinterface.actions.DisconnectAction;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.exceptions.SimulationException;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A host with its own IPv4 (and optionally IPv6) address. Stacks find each other by address; a
 * connection comes up when a client's SYN reaches a listening socket one one-way delay later and
 * the SYN-ACK comes back after another. Every protocol is carried as a reliable byte stream; see
 * StandInSocket.
 */
public class StandInStack implements Stack {

	private static final Map<InetAddress, StandInStack> HOSTS = new HashMap<InetAddress, StandInStack>();

	private final InetAddress ipv4;
	private final InetAddress ipv6;
	final Duration oneWayDelay;
	private final List<StandInSocket> sockets = new ArrayList<StandInSocket>();
	private int nextClientPort = 40000;

	/** A host with an IPv4 address and a one-way delay of 1 ms to every other host. */
	public StandInStack(String ipv4Address) {
		this(ipv4Address, null, 0.001);
	}

	/** A later stack with the same address replaces this one for new connections. */
	public StandInStack(String ipv4Address, String ipv6Address, double oneWayDelayInSeconds) {
		this.ipv4 = parse(ipv4Address);
		this.ipv6 = parse(ipv6Address);
		this.oneWayDelay = Duration.fromSeconds(oneWayDelayInSeconds);
		for (InetAddress address : new InetAddress[] { ipv4, ipv6 }) {
			if (address != null) {
				HOSTS.put(address, this);
			}
		}
	}

	private static InetAddress parse(String address) {
		try {
			return address == null ? null : InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			throw new SimulationException("Invalid address " + address, e);
		}
	}

	@Override
	public List<StandInSocket> getSockets() {
		return new ArrayList<StandInSocket>(sockets);
	}

	@Override
	public L4Socket createListeningL4Socket(int port, NewConnectionAction newConnection, DisconnectAction disconnect,
			NetworkProtocol networkProtocol, FiveTuple.TransportProtocol transportProtocol) {
		checkPortFree(port);
		InetAddress ownAddress = networkProtocol == NetworkProtocol.IPv6 ? ipv6 : ipv4;
		StandInSocket listener = new StandInSocket(this, ownAddress, port, transportProtocol, null);
		listener.listen(newConnection, networkProtocol);
		sockets.add(listener);
		return listener;
	}

	@Override
	public ConnectableL4Socket createClientL4Socket(final InetAddress address, final int port,
			FiveTuple.TransportProtocol transportProtocol) {
		InetAddress ownAddress = address instanceof Inet6Address ? ipv6 : ipv4;
		int ownPort = nextClientPort++;
		final StandInSocket client = new StandInSocket(this, ownAddress, ownPort, transportProtocol,
				new FiveTuple(transportProtocol, ownAddress, address, ownPort, port));
		sockets.add(client);
		after(oneWayDelay, new CalendarCallback() {
			@Override
			public void execute() {
				StandInStack server = HOSTS.get(address);
				if (server != null) {
					server.accept(client, address, port);
				}
			}
		});
		return client;
	}

	/** The SYN of client reached this host; without a matching listener it is ignored. */
	private void accept(StandInSocket client, InetAddress address, int port) {
		NetworkProtocol family = address instanceof Inet6Address ? NetworkProtocol.IPv6 : NetworkProtocol.IPv4;
		for (StandInSocket listener : getSockets()) {
			if (listener.accepts(port, client.getTransportProtocol(), family)) {
				StandInSocket accepted = new StandInSocket(this, address, port, client.getTransportProtocol(),
						client.getFiveTuple());
				sockets.add(accepted);
				accepted.establishWith(client);
				listener.handOver(accepted);
				accepted.wakeUp();
				after(oneWayDelay, () -> client.establishWith(accepted));
				return;
			}
		}
	}

	private void checkPortFree(int port) {
		for (StandInSocket socket : sockets) {
			if (socket.getPort() == port) {
				throw new SimulationException("Port " + port + " is already in use on " + ipv4);
			}
		}
	}

	@Override
	public String getIpAddress(NetworkProtocol networkProtocol) {
		return (networkProtocol == NetworkProtocol.IPv6 ? ipv6 : ipv4).getHostAddress();
	}

	void remove(StandInSocket socket) {
		sockets.remove(socket);
	}

	void after(Duration delay, CalendarCallback callback) {
		Calendar.getInstance().postEvent(callback, null, Calendar.getInstance().getSystemTime().plus(delay));
	}
}
