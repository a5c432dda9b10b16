/*
 * Extends the gentle RED queue by retuning its maximum marking probability every update interval.
 * When the average queue length is above an upper target, the probability rises additively; when
 * it is below a lower target, it shrinks by a factor beta. Both targets lie between the inherited
 * thresholds. The averaging weight comes from the per-byte transmit duration and an assumed packet
 * size, computed either at construction or, when that duration is learned from traffic, on the
 * first pop after it is known.
 */
package ikr.protocolsupport.algorithms.queuingDisciplines;

import ikr.simlib.algorithms.queuingDisciplines.QueuingDiscipline;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public class AdaptiveREDQDisc extends GentleREDQDisc {		
	////////////////////////////////////////////////////
	// Default parameter values
	public final double DFT_BETA                  = 0.9; 
	public final double DFT_UPDATE_INTERVAL       = 0.5;
	public final double DFT_LOWER_TARGET_FACTOR   = 0.4;
	public final double DFT_HIGHER_TARGET_FACTOR  = 0.6;
	public final int STD_PACKET_SIZE         = 1514;
	
	////////////////////////////////////////////////////
	// Local Variables
	private final double beta;
	private final double lowerTargetAverageQueueLength;
	private final double upperTargetAverageQueueLength;
	private final Duration updateInterval;
	private final int assumedPacketSize;
	private double alpha;
	
	////////////////////////////////////////////////////
	// Constructor
	public AdaptiveREDQDisc(SimNode ownNode, Parameters pars, int size) {
		super(ownNode, pars, size);
		beta           = pars.getOrUseDefault(simNode, "Beta", 
				                              Double.toString(DFT_BETA)).asDouble();             
		updateInterval = Duration.fromSeconds(pars
				                              .getOrUseDefault(simNode, "UpdateInterval", 
				                            		           Double.toString(DFT_UPDATE_INTERVAL))
				                              .asDouble());
		
		double factor = pars.getOrUseDefault(simNode, "LowerTargetFactor", 
				                           Double.toString(DFT_LOWER_TARGET_FACTOR)).asDouble();
		// With thresholds 5 and 15 and the default factors, the lower target is 5 + 0.4*10 = 9 and
		// the upper target is 5 + 0.6*10 = 11.
		lowerTargetAverageQueueLength =  minThreshold
				                      + factor*(maxThreshold - minThreshold);
		
		factor = pars.getOrUseDefault(simNode, "UpperTargetFactor", 
                                     Double.toString(DFT_HIGHER_TARGET_FACTOR)).asDouble();
		upperTargetAverageQueueLength =  minThreshold
				                      + factor*(maxThreshold - minThreshold);
		
		assumedPacketSize = pars.getOrUseDefault(simNode, "AveragePacketSize", 
				                                 Integer.toString(STD_PACKET_SIZE)).asInteger();
		
		if (deriveTransmissionDuration) {
			//( weight value will be calculated after having sent the first packet)
			weight = 0;
		} else {
			deriveWeight();
		}
		
		//start update process for maxMarkingProb
		Calendar.getInstance().postEvent(
				new CalendarCallback() {					
					@Override
					public void execute() {
						updateMaxProb();						
					}
				},
				null,
				Calendar.getInstance().getSystemTime().plus(updateInterval));
	}
	public AdaptiveREDQDisc(SimNode ownNode, Parameters pars) {
		this(ownNode, pars, 0);
	}
	public static AdaptiveREDQDisc createInstance(SimNode ownNode, Parameters pars) { 
		return new AdaptiveREDQDisc(ownNode, pars);
	}
	public static AdaptiveREDQDisc createInstance(SimNode ownNode, Parameters pars, Integer size) {
		return new AdaptiveREDQDisc(ownNode, pars, size);
	}
	
    ////////////////////////////////////////////////////
	// Internal Methods	
	@Override
	protected QueueEntry pop() {
		
		QueueEntry ret =  super.pop();		

		// A zero weight marks the weight as still pending, so it is derived once, on the first pop
		// after the transmission duration becomes known.
		if (weight==0 && deriveTransmissionDuration && transmissionDurationDerived) {
			deriveWeight();
		}

		return ret;
	}
	private void deriveWeight() {
		// For example, 8e-8 s per byte and 1514 bytes give 1 - exp(-1.2112e-4), about 1.21e-4.
		weight =  (1.0 - Math.exp(-byteTransmitDuration.toSeconds()*
				                  assumedPacketSize));		
	}
	
	/**
	 * Update method for maxMarkingProb periodically called by calendar
	 */
	public void updateMaxProb() {		
		//Adapt maxMarkingProb (additive increase, multiplicative decrease)
		if (   averageQueueLength > upperTargetAverageQueueLength 
			&& maxMarkingProb<=0.5) {
			
			// The step is capped at 0.01, and the 0.5 guard lets the value end slightly above 0.5:
			// from 0.02 the step is 0.005, giving 0.025; from 0.5 it is 0.01, giving 0.51.
			alpha = Math.min(0.01, maxMarkingProb/4) ;
			maxMarkingProb+=alpha;
		} else if (   averageQueueLength < lowerTargetAverageQueueLength 
				   && maxMarkingProb>=0.01) {							
			// With beta 0.9, 0.1 becomes 0.09; the 0.01 guard stops the shrinking once the value
			// falls under 0.01.
			maxMarkingProb *= beta;
		}
		
		// Rescheduling here keeps the periodic cycle alive; without it only the single update
		// posted by the constructor would run.
		Calendar.getInstance().postEvent(
			new CalendarCallback() {					
				@Override
				public void execute() {
					updateMaxProb();
				}
			},
			null,
			Calendar.getInstance().getSystemTime().plus(updateInterval));		
	}	
}
