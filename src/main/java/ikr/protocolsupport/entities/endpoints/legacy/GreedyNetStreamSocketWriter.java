/*
 * Greedy sender: its constructor registers a wakeup callback and tries to send at once. Each
 * attempt offers a zero-filled array of sendBufferSize bytes over and over until the socket
 * accepts nothing or the receiver disconnects.
 */
package ikr.protocolsupport.entities.endpoints.legacy;

import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.actions.WakeupCallback;

@Deprecated
public class GreedyNetStreamSocketWriter
	{

	private final ConnectableL4Socket socket;
	private final byte[]DUMMY_DATA;

	public GreedyNetStreamSocketWriter(ConnectableL4Socket socket, int sendBufferSize)
		{
		this.socket = socket;
		this.DUMMY_DATA = new byte[sendBufferSize];
		this.socket.registerWakeupCallbackForSocketLifetime(new WakeupCallback()
			{
			@Override
			public void wakeup()
				{
				GreedyNetStreamSocketWriter.this.sendData();
				}
			});
		// Start sending right away instead of waiting for the first wakeup
		this.sendData();
		}

	private void sendData()
		{
		// Before the connection is established, the immediate call from the constructor returns
		// here. Sending then starts on a later wakeup.
		if (!this.socket.isConnected())
			{
			return;
			}

		boolean bufferSpaceAvailable = true;
		while (bufferSpaceAvailable)
			{
			int transmitted;
			try
				{
				transmitted = this.socket.sendData(this.DUMMY_DATA);
				}
			catch (ConnectableL4Socket.ReceiverDisconnectedException e)
				{
				transmitted = 0;
				this.socket.disconnect();
				}

			// Only a return value of exactly 0 stops the loop. A partial acceptance, for example
			// 1000 of 32768 bytes, leads to another full-size attempt.
			if (transmitted == 0)
				{
				bufferSpaceAvailable = false;
				}
			}
		}

	}
