/*
 * Replaces RED's marking-probability curve with a gentle one: zero up to the minimum threshold,
 * then rising linearly to the maximum marking probability at the maximum threshold, then rising
 * linearly to 1 at twice the maximum threshold, and staying at 1 beyond that.
 */
package ikr.protocolsupport.algorithms.queuingDisciplines;

import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public class GentleREDQDisc extends REDQDisc{	

	////////////////////////////////////////////////////
	// Constructor
	public GentleREDQDisc(SimNode ownNode, Parameters pars) { 
		 super(ownNode, pars);		 
	}
	public GentleREDQDisc(SimNode ownNode, Parameters pars, int size) { 
		super(ownNode, pars, size);		 
	}
			
    ////////////////////////////////////////////////////
	// Internal Methods
	@Override
	public double updateMarkingProb() {		
		if (averageQueueLength <= minThreshold) {
			// 0, and RED's count of packets since the last mark restarts, as in RED.
			curMarkingProb = super.updateMarkingProb();
		} else if (averageQueueLength <= maxThreshold) {
			// With thresholds 5 and 15, maximum probability 0.1 and average 10, this gives
			// 0.1*5/10 = 0.05.
			curMarkingProb =  maxMarkingProb 
				             *(averageQueueLength - minThreshold)
			 	             /(maxThreshold - minThreshold);
		} else if (   averageQueueLength > maxThreshold 
				   && averageQueueLength <= 2*maxThreshold) {
			// With maximum threshold 15, maximum probability 0.1 and average 22.5, this gives 0.1
			// + 0.9*(7.5/15) = 0.55.
			curMarkingProb = maxMarkingProb
				             + (1-maxMarkingProb)
				               *((averageQueueLength - maxThreshold)/maxThreshold);
		} else if (averageQueueLength > 2 * maxThreshold) {
			curMarkingProb = 1;
		}
		
		return curMarkingProb;
	}
	public static GentleREDQDisc createInstance(SimNode ownNode, Parameters pars) {  	  
		return new GentleREDQDisc(ownNode, pars);
	}  
	public static GentleREDQDisc createInstance(SimNode ownNode, Parameters pars, Integer size) {
		return new GentleREDQDisc(ownNode, pars, size);
	}
}
