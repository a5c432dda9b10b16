/*
 * Callback interface whose one no-argument method, disconnect, carries the whole disconnect
 * behaviour.
 */
package ikr.protocolsupport.tcpinterface.actions;

public interface DisconnectAction {
	
	void disconnect();

}
