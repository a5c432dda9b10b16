/*
 * Callback interface given the socket whose remote side disconnected, answering with a byte array.
 */
package ikr.protocolsupport.tcpinterface.actions;

import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;

public interface RemoteDisconnectAction {
	
	byte[] remoteDisconnected (ConnectableL4Socket c);

}
