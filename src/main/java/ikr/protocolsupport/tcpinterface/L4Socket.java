package ikr.protocolsupport.tcpinterface;

import ikr.protocolsupport.net.FiveTuple;

import java.net.InetAddress;

/**
 * A layer-4 socket of a {@link Stack}: a listening socket or one end of a connection.
 */
public interface L4Socket {

	int getPort();

	InetAddress getIP();

	FiveTuple.TransportProtocol getTransportProtocol();

}
