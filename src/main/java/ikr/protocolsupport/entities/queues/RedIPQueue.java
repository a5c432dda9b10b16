/*
 * Installs a RedIpQDisc, held under a child node named "RedIPQDisc", as the discipline of a simlib
 * QueuingEntity; all three constructors differ only in how that discipline gets its settings.
 */
package ikr.protocolsupport.entities.queues;

import ikr.protocolsupport.algorithms.queuingDisciplines.RedIpQDisc;
import ikr.simlib.entities.queues.QueuingEntity;
import ikr.simlib.events.time.Duration;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public class RedIPQueue extends QueuingEntity {

	public RedIPQueue(int size, double wq, int minTh, int maxTh, double maxProb, Duration byteTxDuration,
			SimNode ownNode) {
		super(ownNode);

		setQDisc(new RedIpQDisc(size, wq, minTh, maxTh, maxProb, byteTxDuration,
				simNode.createChildNode("RedIPQDisc")));
	}

	public RedIPQueue(SimNode ownNode, Parameters pars) {
		super(ownNode);

		setQDisc(new RedIpQDisc(simNode.createChildNode("RedIPQDisc"), pars));
	}

	public RedIPQueue(SimNode ownNode, Parameters pars, int size) {
		super(ownNode);

		setQDisc(new RedIpQDisc(simNode.createChildNode("RedIPQDisc"), pars, size));
	}

	/**
	 * Builds from Parameters alone through the two-argument constructor; passing a size directly
	 * needs the three-argument one.
	 */
	public static RedIPQueue createInstance(SimNode ownNode, Parameters pars) {
		return new RedIPQueue(ownNode, pars);
	}

}
