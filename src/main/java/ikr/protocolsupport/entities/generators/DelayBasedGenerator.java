package ikr.protocolsupport.entities.generators;

import ikr.simlib.distributions.Distribution;
import ikr.simlib.distributions.continuous.ContinuousDistribution;
import ikr.simlib.distributions.discrete.DiscreteDistribution;
import ikr.simlib.entities.generators.StdGenerator;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.factories.Factory;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.ports.Port;
import ikr.simlib.ports.PortMonitor;

/**
 * This generator has a data sink port, which can be attached to the data source port of any entity.
 * It is informed by that entity when messages are received. Messages arriving on the sink port trigger the generation 
 * of a new message on the data source port of this generator after a configurable delay has passed.
 * This generator is useful when the arrival of new messages should not interfere with the processing of a flow, e.g., for the modelling of interactive workloads.
 * 
 *  The new message is created by the {@link StdGenerator#createMessage()} method.
 *
 */
public class DelayBasedGenerator extends StdGenerator {

	public DelayBasedGenerator(ContinuousDistribution delayAfterCompletion,
			DiscreteDistribution lengthdist, SimNode ownNode,
			Factory<Message> factory, boolean activateOnStart) {
		super(delayAfterCompletion, lengthdist, ownNode, factory, activateOnStart);
	}

	public static DelayBasedGenerator createInstance(SimNode ownNode, Parameters pars) {
		ContinuousDistribution interArrivalTime = pars.get(ownNode, DELAY_Dist)
				.asInstance(ContinuousDistribution.class, ownNode.createChildNode(DELAY_Dist), pars,
				Distribution.getDefaultRNG());

		DiscreteDistribution messageLengthDist = null;
		if (pars.hasParameter(ownNode, LENGTH_DIST)) {
			messageLengthDist = pars.get(ownNode, LENGTH_DIST)
					.asInstance(DiscreteDistribution.class, ownNode.createChildNode(LENGTH_DIST), pars,
					Distribution.getDefaultRNG());
		}
		// No factory is passed, and the generator is active from the start. The length
		// distribution stays null when LengthDist is absent.
		return new DelayBasedGenerator(interArrivalTime, messageLengthDist, ownNode, null, true);
	}
	
	protected final PortMonitor sinkHandler = new PortMonitor() {

		@Override
		public void monitorMessageIndication(Message m, Port p) {
					
			// Every message seen on a watched port schedules exactly one new message after a
			// freshly sampled delay. Several arrivals give several independent pending events.
			Calendar.getInstance().postEvent(
					new CalendarCallback() {						
						@Override
						public void execute() {
							DelayBasedGenerator.this.handleProcessEvent();
						}
					}, 
					null, 
					getNextEventTime(Calendar.getInstance().getSystemTime()));		
		}		

		// Only message arrivals trigger generation; the other notifications are ignored.
		@Override
		public void monitorGetMessage(Message m, Port p) {
		}

		@Override
		public void monitorIsMessageAvailable(boolean isOrNot, Port p) {
		}		
	};

	public static final String DELAY_Dist = "DelayDist";

	public static final String LENGTH_DIST = "LengthDist";
	
	@Override
	protected void handleProcessEvent() {
		
		Message message = createMessage();		
				
		// Does not schedule a follow-up event, so the next message is produced only after the next
		// arrival on a watched port.
		outputPort.sendMessage(message);
	}

	public void attachSink(Port port) {		
		// The same monitor may be attached to several ports, and arrivals on any of them trigger a
		// message.
		port.addPortMonitor(sinkHandler);
	}
	
	@Override
	protected PointInTime getNextEventTime(PointInTime currentTime) { 
		
		// Each event is one sampled delay after the given time. For example, at 10 s with a sample
		// of 0.5, it fires at 10.5 s.
		return currentTime.plus(Duration.fromSeconds(interArrivalTime.next()));
	}

}
