/*
 * Callback interface with a single wakeup method that takes no arguments and returns nothing.
 */
package ikr.protocolsupport.tcpinterface.actions;

public interface WakeupCallback {
	
	void wakeup ();

}
