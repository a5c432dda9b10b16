package ikr.protocolsupport.tcpinterface;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.actions.RemoteDisconnectAction;
import ikr.protocolsupport.tcpinterface.actions.WakeupCallback;

import java.nio.ByteBuffer;

/**
 * One end of a connection of a {@link Stack}. Sending and reading never block: sendData returns the
 * number of bytes the stack took (0 when its buffer is full), and readData returns null or an empty
 * array when nothing waits. The stack calls the registered wakeup callbacks when the socket gets
 * connected, data arrived or buffer space was freed.
 */
public interface ConnectableL4Socket extends L4Socket {

	/**
	 * Thrown by sendData when the peer has disconnected.
	 */
	class ReceiverDisconnectedException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	FiveTuple getFiveTuple();

	boolean isConnected();

	int sendData(byte[] data);

	int sendData(byte[] data, int offset, int length);

	byte[] readData(int maxLength);

	void disconnect();

	void registerWakeupCallbackForSocketLifetime(WakeupCallback callback);

	void setRemoteDisconnectAction(RemoteDisconnectAction action);

	void setRemoteDisconnectActionToCloseSocket();

	ByteBuffer getSockOpt(int level, int name, int length);

	void setSockOpt(int level, int name, byte[] value);

}
