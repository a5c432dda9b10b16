/*
 * Wakeup callback that registers itself on the socket in its constructor. On each wakeup it reads
 * up to 16000 bytes and adds the count to a rate statistic, if one was given.
 */
package ikr.protocolsupport.entities.endpoints.legacy;

import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.actions.WakeupCallback;
import ikr.simlib.statistics.rate.RateStatistic;

@Deprecated
public class GreedyNetStreamSocketReader implements WakeupCallback
	{
	private ConnectableL4Socket socket;
	private final RateStatistic rateStatistic;

	public GreedyNetStreamSocketReader(ConnectableL4Socket socket, RateStatistic rateStatistic)
		{
		this.socket = socket;
		this.rateStatistic = rateStatistic;
		this.socket.registerWakeupCallbackForSocketLifetime(this);
		}

	public void read()
		{
		if (this.socket != null)
			{
			byte[] readBuffer = this.socket.readData(16000);
			// A null statistic is accepted. In that case the reader only drains the socket, as
			// GreedyTCPClientSingleStream uses it.
			if (readBuffer != null && this.rateStatistic != null)
				{
				// TODO Track goodput rather 
				this.rateStatistic.update(readBuffer.length);
				}
			}
		}

	@Override
	public void wakeup()
		{
		this.read();
		}

	}
