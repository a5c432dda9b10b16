package ikr.protocolsupport.tcpinterface;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.actions.DisconnectAction;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;

import java.net.InetAddress;
import java.util.Collection;

/**
 * The TCP/IP stack of a host, handed in by the caller of this library.
 */
public interface Stack {

	enum NetworkProtocol {
		IPv4, IPv6
	}

	/**
	 * @return all sockets of this stack, listening ones included
	 */
	Collection<? extends L4Socket> getSockets();

	/**
	 * Listens on port; every accepted connection is handed to newConnection. A null network
	 * protocol accepts both.
	 */
	L4Socket createListeningL4Socket(int port, NewConnectionAction newConnection, DisconnectAction disconnect,
			NetworkProtocol networkProtocol, FiveTuple.TransportProtocol transportProtocol);

	/**
	 * Starts connecting to address and port; the socket wakes its callbacks once it is connected.
	 */
	ConnectableL4Socket createClientL4Socket(InetAddress address, int port,
			FiveTuple.TransportProtocol transportProtocol);

	String getIpAddress(NetworkProtocol networkProtocol);

}
