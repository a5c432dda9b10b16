/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.entities.generators;

import ikr.simlib.control.simulationcontrol.callbacks.SimulationControlManager;
import ikr.simlib.distributions.continuous.ContinuousDistribution;
import ikr.simlib.distributions.discrete.DiscreteDistribution;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.factories.Factory;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;

/**
 * Sends messages spaced by inter-arrival times drawn in seconds; each message comes from the
 * factory (a plain Message without one) and gets a length drawn from the length distribution, if
 * one is given.
 */
public class StdGenerator extends Generator {

	protected final ContinuousDistribution interArrivalTime;
	protected final DiscreteDistribution messageLength;
	protected final Factory<Message> factory;

	public StdGenerator(ContinuousDistribution interArrivalTime, DiscreteDistribution messageLength, SimNode ownNode,
			Factory<Message> factory, boolean activateOnStart) {
		super(ownNode);
		this.interArrivalTime = interArrivalTime;
		this.messageLength = messageLength;
		this.factory = factory;
		if (activateOnStart) {
			SimulationControlManager.getInstance().registerStartSimulationCallback(sim -> activate());
		}
	}

	@Override
	protected Message createMessage() {
		Message msg = factory == null ? new Message() : factory.create();
		if (messageLength != null) {
			msg.setLength(messageLength.next());
		}
		return msg;
	}

	@Override
	protected PointInTime getNextEventTime(PointInTime currentTime) {
		return currentTime.plus(Duration.fromSeconds(interArrivalTime.next()));
	}
}
