/*
 * Drives a traffic source from two configured random distributions: an interarrival-time
 * distribution sets how far apart transmissions start and a duration distribution sets how long
 * each one lasts. Only an endpoint given a server peer generates traffic; it schedules the first
 * transmission in the constructor and then keeps a calendar callback that reschedules itself at
 * each start time to plan the next one. The two static factories build the listening side and the
 * connecting side, reading optional boolean switches from the parameters. Start and stop times are
 * handed to scheduleTransmission, which the parent class implements.
 */
package ikr.protocolsupport.entities.endpoints;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.distributions.continuous.ContinuousDistribution;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.random.IndependentRNGFactory;
import ikr.simlib.random.RandomNumberGenerator;

public class DistributionTimeControlledConnectionEndpoint extends TimeControlledConnectionEndpoint {

	/**
	 * Both distributions are created only when a server peer is given; on a listening-only
	 * endpoint they stay null.
	 */
	protected ContinuousDistribution iat;
	protected ContinuousDistribution durations;
	
	protected CalendarCallback cbstop;
	protected boolean hardClose;
	
	/**
	 * Endpoint to generate Traffic, where the interarrival times and the transmission durations are arbitrarily distributed.
	 * Be aware, that this endpoint also takes as much parameters as all other connection endpoint, so ALL parameters have to be passed.
	 * Important for setting up the peer relations in some cases. 
	 * 
	 * functional distribution parameters: 'IATDistributionInSeconds' and 'DurationDistributionInSeconds'
	 * 
	 */
	public DistributionTimeControlledConnectionEndpoint(SimNode ownNode, Stack host, 
			Boolean openListeningSocket, Boolean startSendingOnNewServerSocket, BidirectionalConnectionEndpoint server, Boolean triggerReverseSending, Boolean closeConnectionOnStop,
			Boolean immediateClose,
			Stack.NetworkProtocol listenNetwP, FiveTuple.TransportProtocol listenTransP, Integer port, String congestionControl, Parameters pars) {		
		// The parent constructor runs first, so the parent's socket and peer setup is already done
		// before any transmission is scheduled here.
		super(ownNode, host, openListeningSocket, startSendingOnNewServerSocket, server, triggerReverseSending, closeConnectionOnStop, immediateClose, listenNetwP, listenTransP, port, congestionControl);
		RandomNumberGenerator myRng;
		
		// One generator per node name feeds both distributions, so their draws interleave:
		// interarrival time first, then duration, for each transmission.
		myRng = IndependentRNGFactory.getNewRNG(ownNode.getFullName());
		
		// A null server means this endpoint only listens and schedules no transmissions of its
		// own.
		if(server != null){
			this.iat = pars.get(this.simNode, "IATDistributionInSeconds").asInstance(ContinuousDistribution.class, simNode.createChildNode("IATDistributionInSeconds"), pars, myRng);
			this.durations = pars.get(this.simNode, "DurationDistributionInSeconds").asInstance(ContinuousDistribution.class, simNode.createChildNode("DurationDistributionInSeconds"), pars, myRng);
			CalendarCallback triggerNextTransmission = new CalendarCallback(){				
				@Override
				public void execute() {
					// The callback runs at the previous start time, so the next start is measured
					// from that start. With interarrival 2 s and duration 0.5 s at time 4 s, the
					// next transmission runs from 6 s to 6.5 s.
					double nextiat = iat.next();
					assert(nextiat>0);
					PointInTime nextStart = Calendar.getInstance().getSystemTime().plus(Duration.fromSeconds(nextiat));
					double nextDur = durations.next();
					assert(nextDur>0.0);
					PointInTime nextStop = nextStart.plus(Duration.fromSeconds(nextDur));
					scheduleTransmission(nextStart, nextStop);
					// Posting this same callback at the new start time keeps the chain running for
					// the rest of the simulation.
					Calendar.getInstance().postEvent(this, null, nextStart);
				}
			};
			double iattime = iat.next();
			assert(iattime>0.0);
			PointInTime start= Calendar.getInstance().getSystemTime().plus(Duration.fromSeconds(iattime));
			double dur = durations.next();
			assert(dur>0.0);
			PointInTime stop = start.plus(Duration.fromSeconds(dur));
			scheduleTransmission(start, stop);
			// Sampling and scheduling the first transmission here and firing the callback at its
			// start keeps exactly one pending trigger at a time.
			Calendar.getInstance().postEvent(triggerNextTransmission, null, start);
		}
	}
	
	public static DistributionTimeControlledConnectionEndpoint createServer(SimNode ownNode, Stack host, Stack.NetworkProtocol listenNetwP, FiveTuple.TransportProtocol listenTransP, Integer port, String congestionControl, Parameters pars){
		// A parameter that is absent is passed as null, leaving the choice to the parent
		// constructor.
		return new DistributionTimeControlledConnectionEndpoint(ownNode, host,
				true, // openListeningSocket fixed to true for server
				pars.hasParameter(ownNode, "StartSendingOnNewServerSocket") ? pars.get(ownNode, "StartSendingOnNewServerSocket").asBoolean() : null,
				null, // no server peer (for source endpoints only)
				pars.hasParameter(ownNode, "TriggerPeerSending") ? pars.get(ownNode, "TriggerPeerSending").asBoolean() : null,
				pars.hasParameter(ownNode, "CloseConnectionOnStop") ? pars.get(ownNode, "CloseConnectionOnStop").asBoolean() : null,
				pars.hasParameter(ownNode, "ImmediateClose") ? pars.get(ownNode, "ImmediateClose").asBoolean() : null,
				listenNetwP, listenTransP, port, congestionControl, pars
			);
	}
	
	public static DistributionTimeControlledConnectionEndpoint createClient(SimNode ownNode, Stack host, BidirectionalConnectionEndpoint server, String congestionControl, Parameters pars){
		// Network protocol, transport protocol and port are passed as null because the client
		// takes them from the server's listening socket when it connects.
		return new DistributionTimeControlledConnectionEndpoint(ownNode, host,
				pars.hasParameter(ownNode, "OpenListeningSocket") ? pars.get(ownNode, "OpenListeningSocket").asBoolean() : null,
				pars.hasParameter(ownNode, "StartSendingOnNewServerSocket") ? pars.get(ownNode, "StartSendingOnNewServerSocket").asBoolean() : null,
				server,
				pars.hasParameter(ownNode, "TriggerPeerSending") ? pars.get(ownNode, "TriggerPeerSending").asBoolean() : null,
				pars.hasParameter(ownNode, "CloseConnectionOnStop") ? pars.get(ownNode, "CloseConnectionOnStop").asBoolean() : null,
				pars.hasParameter(ownNode, "ImmediateClose") ? pars.get(ownNode, "ImmediateClose").asBoolean() : null,
				null, null, null, congestionControl, pars
			);
	}

}
