/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.entities.queues;

import ikr.simlib.algorithms.queuingDisciplines.QueuingDiscipline;
import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.OutputPort;

/**
 * A queue between the ports "input" and "output": arriving messages go to the queuing discipline;
 * when the queue leaves the idle state the output indicates the message, and each pull from
 * downstream dequeues the head (asking the discipline's isEmpty once).
 */
public class QueuingEntity extends Entity {

	protected QueuingDiscipline qdisc;

	protected final InputPort inputPort = new InputPort(this) {
		@Override
		protected void handleMessageIndication(Message msg) {
			QueuingEntity.this.handleMessageIndication(msg);
		}
	};

	protected final OutputPort outputPort = new OutputPort(this, "output") {
		@Override
		protected Message provideMessage() {
			return qdisc.dequeue();
		}
	};

	public QueuingEntity(SimNode ownNode) {
		super(ownNode);
	}

	/**
	 * The discipline is the class named by the parameter QueuingDiscipline (default
	 * BoundedFIFOQDisc), created on the child node "QueuingDiscipline".
	 */
	public QueuingEntity(SimNode ownNode, Parameters pars) {
		super(ownNode);
		setQDisc(pars.getOrUseDefault(simNode, "QueuingDiscipline", "ikr.simlib.algorithms.queuingDisciplines.BoundedFIFOQDisc")
				.asInstance(QueuingDiscipline.class, simNode.createChildNode("QueuingDiscipline"), pars));
	}

	public void setQDisc(QueuingDiscipline qdisc) {
		this.qdisc = qdisc;
	}

	public QueuingDiscipline getQDisc() {
		return qdisc;
	}

	protected void handleMessageIndication(Message msg) {
		Message m = inputPort.getMessage();
		qdisc.handleMessage(m);
		if (qdisc.getCurrentNumberOfMessages() == 1) {
			outputPort.messageIndication(m);
		}
	}
}
