/*
 * Schedules a series of messages from the parameters, each sent through the parent's send at its
 * configured start time. Index 0 is scheduled whenever a server is given. Later indices are
 * scheduled while StartTimeInSeconds<n> exists.
 */
package ikr.protocolsupport.entities.endpoints;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

/**
 * 
 * Connection Endpoint which is active and parameterized to send messages to its peer.
 * 
 *
 */
public class ParametersVolumeControlledConnectionEndpoint extends VolumeControlledConnectionEndpoint {

	public ParametersVolumeControlledConnectionEndpoint(SimNode ownNode, Stack host,
			Boolean openListeningSocket, BidirectionalConnectionEndpoint serverEP, 
			Boolean openNewConnectionForEachMessage, Boolean closeConnWhenDone,
			Stack.NetworkProtocol netP, FiveTuple.TransportProtocol transP, Integer port, 
			String congestionControl, Parameters pars) {
		super(ownNode, host, openListeningSocket, serverEP, openNewConnectionForEachMessage, closeConnWhenDone, netP, transP, port, congestionControl);
		
		int trnsmCntr = 0;
		if (serverEP != null) {
			PointInTime startTime = PointInTime.fromSeconds(pars.getOrUseDefault(simNode, 
												"StartTimeInSeconds"+trnsmCntr, "0").asDouble());
			// Without ObjectLength, the first message gets length Long.MAX_VALUE.
			long msgLength = pars.getOrUseDefault(simNode, "ObjectLength", Long.MAX_VALUE+"").asLong();
			
			scheduleTransmission(startTime, new Message(msgLength));
			trnsmCntr++;
		}
		boolean configured = true;
		while (configured) {
			if(pars.hasParameter(simNode, "StartTimeInSeconds"+trnsmCntr)) {
				PointInTime startTime = PointInTime.fromSeconds(pars.get(simNode, 
												"StartTimeInSeconds"+trnsmCntr).asDouble());
				// Later transmissions read ObjectLength with get and no default, so they all share
				// one configured length.
				long msgLength = pars.get(simNode, "ObjectLength").asLong();
				
				scheduleTransmission(startTime, new Message(msgLength));
				trnsmCntr++;
			} else {
				configured = false;
			}
		}		
	}
	
	/**
	 * The message is built during configuration and sent unchanged when the event fires at
	 * startTime.
	 */
	protected void scheduleTransmission(PointInTime startTime, final Message message) {
		Calendar.getInstance().postEvent(new CalendarCallback() {
			@Override
			public void execute() {
				send(message);
			}
		}, null, startTime);
	}
}
