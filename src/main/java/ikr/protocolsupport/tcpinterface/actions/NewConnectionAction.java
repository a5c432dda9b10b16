/*
 * Callback interface handed a ConnectableL4Socket through newConnection when a new connection is
 * reported.
 */
package ikr.protocolsupport.tcpinterface.actions;

import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;

public interface NewConnectionAction {
	
	void newConnection (ConnectableL4Socket connection);

}
