/*
 * Emits messages of length -1, which the class comment defines as asking for as many bytes as
 * possible. Turning the generator on through setActivated posts one calendar event at the current
 * simulation time. That event's handler creates and sends one such message and posts no further
 * event, so each off-to-on switch yields one message. With activateOnStart, the switch happens
 * from a start-simulation callback.
 */
package ikr.protocolsupport.entities.generators;

import ikr.simlib.control.Simulation;
import ikr.simlib.control.simulationcontrol.callbacks.SimulationControlManager;
import ikr.simlib.control.simulationcontrol.callbacks.StartSimulationCallbackI;
import ikr.simlib.entities.generators.Generator;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.factories.Factory;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

/**
 * Generate messages with length -1.
 * That means: generate as many bytes as possible.
 *
 */
public class GreedyGenerator extends Generator {

	private Message message;
	
	/**
	 * The factory argument is not stored. activated starts false so that the start callback's
	 * setActivated(true) passes the change check and posts the event.
	 */
	protected GreedyGenerator(SimNode ownNode, Factory<Message> factory, boolean activateOnStart) {
		super(ownNode);
		this.activated = false;		
		
		if(activateOnStart) {
			SimulationControlManager.getInstance().registerStartSimulationCallback(new StartSimulationCallbackI() {			
				@Override
				public void handleStartSimulation(Simulation sim) {
					setActivated(true);			
				}
			});
		}
	
	}

	public GreedyGenerator(SimNode ownNode) {
		this(ownNode, null, true);
	}

	public static GreedyGenerator createInstance(SimNode ownNode,
			Parameters pars) {
		return new GreedyGenerator(ownNode);
	}
	
	public	void	setActivated(boolean	start) {
		// A call that repeats the current state does nothing, so a second setActivated(true)
		// cannot post a duplicate event.
		if(start!=activated) {
			if(start) {
				assert	(currentEventToken == null ||	!currentEventToken.isPending());
				currentEventToken = Calendar.getInstance().postEvent(
						new CalendarCallback() {						
							@Override
							public void execute() {
								GreedyGenerator.this.handleProcessEvent();
							}
						},  
						null, 
						getNextEventTime(Calendar.getInstance().getSystemTime()));
			}
			else {
				assert	(currentEventToken.isPending());
				currentEventToken.cancel();
			}
			activated = start;
		}
	}
	
	@Override
	protected Message createMessage() {
		Message m = new Message();
		
		m.setLength(-1);
		
		return m;
	}

	@Override
	protected PointInTime getNextEventTime(PointInTime currentTime) {
		return currentTime;
	}
	
	@Override
	protected void handleProcessEvent() {
		this.message = createMessage();
		outputPort.sendMessage(message);
	}
}
