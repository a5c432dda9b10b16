/*
 * Endpoint that starts sending as soon as it is constructed. A client given a server connects in
 * the constructor and starts greedy sending, in one direction or, when reverse sending is
 * triggered, in both. A server only listens and reacts through the parent's socket callbacks.
 */
package ikr.protocolsupport.entities.endpoints;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.model.SimNode;

/**
 * ConnectionEndpoint which sends data greedily.
 * 
 *
 */
public class GreedyConnectionEndpoint extends TimeControlledConnectionEndpoint {

	public GreedyConnectionEndpoint(SimNode ownNode,
			Stack host, Boolean openListeningSocket, Boolean startSendingOnNewServerSocket,
			BidirectionalConnectionEndpoint server, Boolean triggerReverseSending,
			Boolean closeConnectionOnStop, Boolean immediateClose, Stack.NetworkProtocol netP, FiveTuple.TransportProtocol transP, Integer port, String congestionControl) {
		super(ownNode, host, openListeningSocket, startSendingOnNewServerSocket, server, triggerReverseSending, closeConnectionOnStop, immediateClose, netP, transP, port, congestionControl);
		
		// Runs after super has stored the flags, so bidirectionalSending already reflects
		// triggerReverseSending; a null server, as from createServer, skips connecting.
		if (server != null)
			if(bidirectionalSending==true) 
				connectAndGreedilySendAndReceive(server);
			else
				connectAndGreedilySendto(server);
	}
	
	public static GreedyConnectionEndpoint createServer(SimNode ownNode, 
			Stack host, Boolean startSendingOnNewServerSocket, Stack.NetworkProtocol netP, FiveTuple.TransportProtocol transP, Integer port, String congestionControl) {
		// Passing null for the client flags leaves the parent's defaults of false.
		return new GreedyConnectionEndpoint(ownNode, host, true, startSendingOnNewServerSocket, null, null, null, null, netP, transP, port, congestionControl);
	}
	
	public static GreedyConnectionEndpoint createClient(SimNode ownNode, 
			Stack host, BidirectionalConnectionEndpoint server, 
			Boolean triggerReverseSending, String congestionControl) {
		return new GreedyConnectionEndpoint(ownNode, host, null, null, server, triggerReverseSending, null, null, 
				null, null, null, congestionControl);
	}
	
}
