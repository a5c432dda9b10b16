/*
 * Wraps a simlib QueuingEntity around a REDQDisc placed under a child node named "RedIPQDisc", so
 * the queue's accept and drop decisions come from that discipline.
 */
package ikr.protocolsupport.entities.queues;

import ikr.protocolsupport.algorithms.queuingDisciplines.REDQDisc;
import ikr.simlib.entities.queues.QueuingEntity;
import ikr.simlib.events.time.Duration;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public class REDQueue extends QueuingEntity {

	public REDQueue(int size, double weight, int minTh, int maxTh, double maxProb, Duration byteTxDuration,
			SimNode ownNode) {
		super(ownNode);

		setQDisc(new REDQDisc(size, weight, minTh, maxTh, maxProb, byteTxDuration,
				simNode.createChildNode("RedIPQDisc")));
	}

	/**
	 * Leaves every setting to REDQDisc's reading of pars; createInstance uses this form, and the
	 * next constructor adds an explicit size argument.
	 */
	public REDQueue(SimNode ownNode, Parameters pars) {
		super(ownNode);

		setQDisc(new REDQDisc(simNode.createChildNode("RedIPQDisc"), pars));
	}

	public REDQueue(SimNode ownNode, Parameters pars, int size) {
		super(ownNode);

		setQDisc(new REDQDisc(simNode.createChildNode("RedIPQDisc"), pars, size));
	}

	public static REDQueue createInstance(SimNode ownNode, Parameters pars) {
		return new REDQueue(ownNode, pars);
	}

}
