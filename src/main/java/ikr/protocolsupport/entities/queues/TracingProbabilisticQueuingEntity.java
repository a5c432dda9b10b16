/*
 * Adds nothing to TracingQueuingEntity: the constructor and createInstance both pass the node and
 * parameters straight to that class.
 */
package ikr.protocolsupport.entities.queues;

import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public class TracingProbabilisticQueuingEntity extends TracingQueuingEntity {
	
	public TracingProbabilisticQueuingEntity(SimNode ownNode, Parameters pars) {
		super(ownNode, pars);
	}
	
	public static TracingProbabilisticQueuingEntity createInstance(SimNode ownNode, Parameters pars) {
		return new TracingProbabilisticQueuingEntity(ownNode, pars);
	}
}
