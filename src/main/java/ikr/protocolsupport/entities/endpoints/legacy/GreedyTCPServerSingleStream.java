/*
 * Entity that listens for TCP connections on a port. Each accepted connection gets a reader that
 * feeds one shared rate statistic and, if write is set, a greedy writer. The socket field is
 * overwritten on every connection, so getSocket returns null before the first one and the most
 * recent one afterwards.
 */
package ikr.protocolsupport.entities.endpoints.legacy;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;
import ikr.simlib.entities.Entity;
import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.rate.RateStatistic;
import ikr.simlib.statistics.rate.StdRateStatistic;

@Deprecated
public class GreedyTCPServerSingleStream extends Entity {
	
	private ConnectableL4Socket socket;
	private final RateStatistic rateStatistic;

	public GreedyTCPServerSingleStream(SimNode ownNode, Stack simStackSimulation, int port)
		{
		// Defaults to IPv4 and receive only. A sendBufferSize of 0 has no effect because no writer
		// is created when write is false.
		this(ownNode, simStackSimulation, port, Stack.NetworkProtocol.IPv4, false, 0);
		}
	
	public GreedyTCPServerSingleStream(SimNode ownNode,
			Stack simStackSimulation, int port, Stack.NetworkProtocol prot, 
			final boolean write, final int sendBufferSize)
		{
		super(ownNode);
		
		socket = null;
		simStackSimulation.createListeningL4Socket(port, new NewConnectionAction() {
					
					@Override
					public void newConnection(ConnectableL4Socket sock)
						{
						socket = sock;
						// The statistic reference is read when the connection arrives and is
						// handed to the reader as a value.
						new GreedyNetStreamSocketReader(sock, GreedyTCPServerSingleStream.this.rateStatistic);
						if (write)
							{
							new GreedyNetStreamSocketWriter(sock, sendBufferSize);
							}
						}
				}, null, prot, FiveTuple.TransportProtocol.TCP);
		
		this.rateStatistic = new StdRateStatistic(this.simNode.createChildNode("RateStatistic"));
		}
	
	public ConnectableL4Socket getSocket()
		{
		return socket;
		}
	
	}
