/*
 * Entity that listens for TCP connections on a port and gives each accepted connection a reader.
 * On each wakeup, the reader reads up to 16000 bytes. All readers update the same rate statistic,
 * so it counts the combined received bytes of every connection.
 */
package ikr.protocolsupport.entities.endpoints.legacy;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;
import ikr.protocolsupport.tcpinterface.actions.WakeupCallback;
import ikr.simlib.entities.Entity;
import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.rate.RateStatistic;
import ikr.simlib.statistics.rate.StdRateStatistic;

@Deprecated
public class GreedyTCPServerMultiStream extends Entity {

	private final RateStatistic rateStatistic;

	public GreedyTCPServerMultiStream(SimNode ownNode,
			Stack simStackSimulation, int port)
		{
		super(ownNode);
		
		// The network protocol argument is passed as null, unlike GreedyTCPServerSingleStream,
		// which passes IPv4 or a protocol chosen by the caller.
		simStackSimulation.createListeningL4Socket(port, new NewConnectionAction() {
					
					@Override
					public void newConnection(ConnectableL4Socket sock)
						{
						sock.registerWakeupCallbackForSocketLifetime(new Reader(sock));					
						}
				}, null, null, FiveTuple.TransportProtocol.TCP);
		
		// The statistic is created after the listening socket. Readers look the field up through
		// the outer instance at read time, not when they are created.
		this.rateStatistic = new StdRateStatistic(this.simNode.createChildNode("RateStatistic"));
		}
	
	private class Reader implements WakeupCallback
		{
		
		private final ConnectableL4Socket socket;

		public Reader(ConnectableL4Socket socket)
			{
			this.socket = socket;
			}

		public void read()
			{
			if (this.socket != null)
				{
				byte[] readBuffer = this.socket.readData(16000);
				if (readBuffer != null)
					{
					// TODO Track goodput rather 
					GreedyTCPServerMultiStream.this.rateStatistic.update(readBuffer.length);
					}
				}
			}

		@Override
		public void wakeup()
			{
			this.read();
			}

		}
	
	}
