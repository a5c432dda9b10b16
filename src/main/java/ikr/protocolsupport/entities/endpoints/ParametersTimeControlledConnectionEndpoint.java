/*
 * Reads a numbered series of start and stop times from the parameters and schedules a greedy
 * transmission for each one through the parent's scheduleTransmission. Index 0 is always scheduled
 * when a peer is set, even if no times are configured. Further indices are scheduled for as long
 * as StartTimeInSeconds<n> exists.
 */
package ikr.protocolsupport.entities.endpoints;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

/**
 * 
 * TimeControlledConnectionEndpoint whose transmissions are scheduled
 * by start and stop times read from the parameters.
 * 
 *
 */
public class ParametersTimeControlledConnectionEndpoint extends TimeControlledConnectionEndpoint {
	
	public ParametersTimeControlledConnectionEndpoint(SimNode ownNode,
			Stack host, Boolean openListeningSocket,
			BidirectionalConnectionEndpoint server, Stack.NetworkProtocol netP, FiveTuple.TransportProtocol transP, Integer port, 
			String congestionControl, Parameters pars) {
		// Each flag falls back to false when its parameter is absent.
		super(ownNode, host, openListeningSocket,
				pars.getOrUseDefault(ownNode, "StartSendingOnNewServerSocket", "false").asBoolean(), 
				server,
				pars.getOrUseDefault(ownNode, "TriggerPeerSending", "false").asBoolean(),
				pars.getOrUseDefault(ownNode, "CloseConnectionOnStop", "false").asBoolean(), 
				pars.getOrUseDefault(ownNode, "ImmediateClose", "false").asBoolean(),
				netP, transP, port, congestionControl);
		
		int trnsmCntr = 0;
		// With a peer, transmission 0 uses defaults: with no parameters both times are 0, stop is
		// not after start, so sending starts at 0 and no stop event is posted.
		if(peerEP != null) {
			PointInTime startTime = PointInTime.fromSeconds(
					pars.getOrUseDefault(simNode, "StartTimeInSeconds"+trnsmCntr, "0").asDouble());
			PointInTime stopTime = PointInTime.fromSeconds(
					pars.getOrUseDefault(simNode, "StopTimeInSeconds"+trnsmCntr, "0").asDouble());
			scheduleTransmission(startTime, stopTime);
			trnsmCntr++;
		}
		// Continues with consecutive indices and stops at the first gap; for example, indices 0, 1
		// and 3 schedule only 0 and 1.
		boolean configured = true;
		while (configured) {
			if(pars.hasParameter(simNode, "StartTimeInSeconds"+trnsmCntr)) {
				PointInTime startTime = PointInTime.fromSeconds(
						pars.get(simNode, "StartTimeInSeconds"+trnsmCntr).asDouble());
				PointInTime stopTime = PointInTime.fromSeconds(
						pars.getOrUseDefault(simNode, "StopTimeInSeconds"+trnsmCntr, "0").asDouble());
				scheduleTransmission(startTime, stopTime);
				trnsmCntr++;
			} else {
				configured = false;
			}
		}
	}
	
	public static ParametersTimeControlledConnectionEndpoint createServer(SimNode ownNode, 
			Stack host, Stack.NetworkProtocol netP, FiveTuple.TransportProtocol transP, 
			Integer port, String congestionControl, Parameters pars) {
		// Without a peer, only configured indices starting from 0 are scheduled.
		return new ParametersTimeControlledConnectionEndpoint(ownNode, host, true, null, netP, transP, port, congestionControl, pars);
	}
	
	public static ParametersTimeControlledConnectionEndpoint createClient(SimNode ownNode, 
			Stack host, BidirectionalConnectionEndpoint server, 
			String congestionControl, Parameters pars) {
		return new ParametersTimeControlledConnectionEndpoint(ownNode, host, null, server, null, null, null, congestionControl, pars);
	}
}
