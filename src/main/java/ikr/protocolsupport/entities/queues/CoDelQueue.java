/*
 * Gives a simlib QueuingEntity a CoDelQDisc held under a child node named "CoDelQDisc";
 * createInstance ignores its Parameters, so no parameter reaches the discipline through this
 * class.
 */
package ikr.protocolsupport.entities.queues;

import ikr.protocolsupport.algorithms.queuingDisciplines.CoDelQDisc;
import ikr.simlib.entities.queues.QueuingEntity;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public class CoDelQueue extends QueuingEntity {

	public CoDelQueue(SimNode ownNode) {
		super(ownNode);

		setQDisc(new CoDelQDisc(simNode.createChildNode("CoDelQDisc")));
	}

	public static CoDelQueue createInstance(SimNode ownNode, Parameters pars) {
		return new CoDelQueue(ownNode);
	}
}
