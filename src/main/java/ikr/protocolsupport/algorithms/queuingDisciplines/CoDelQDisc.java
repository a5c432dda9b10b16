package ikr.protocolsupport.algorithms.queuingDisciplines;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.simlib.algorithms.queuingDisciplines.QueuingDiscipline;
import ikr.simlib.algorithms.queuingDisciplines.UnboundedFIFOQDisc;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

/**
 * Unbounded FIFO that applies CoDel when isEmpty() is asked. A head packet whose sojourn time has
 * stayed at or above target for a full interval is dropped. Repeated drops come at spacings that
 * shrink with 1/sqrt(count).
 */
public class CoDelQDisc extends UnboundedFIFOQDisc implements Tracing {
     //Stat
	long packetsArrived;
	long packetsDropped;
	
	//Helper Variables
	Duration sojourn_time;
	
	//Calculation Variables
	// The first time the sojourn time goes above target
    // and not below.
	PointInTime first_above_time = PointInTime.ZERO; 
 
   // Calculated time for the next drop
	PointInTime drop_next = PointInTime.ZERO;
  
  // The number of drops since re-entering this
  // state where losses occurred
	int count = 0;
	
	//During this phase, we are dropping packets with increasing frequence
	boolean dropping = false;
 
  
  //Setting parameter
  final Duration target = Duration.fromSeconds(0.005);  // sojourn time goal 
  final Duration interval = Duration.fromSeconds(0.1); //sliding minimum time window width, 100ms
  final int maxpacket = 512;  // minimum queue size in units before sojourn times count
  
  
  //Tracing
  private LineWriter lineWriter;
  
  ////////////////////////////////////////////////////
  // Constructor
  public CoDelQDisc(SimNode ownNode) {
	  super(ownNode);
	  sojourn_time = Duration.ZERO;
  }  
  public static CoDelQDisc createInstance(SimNode ownNode, Parameters pars) {  	  
      return new CoDelQDisc(ownNode);
  } 
  
  
  ////////////////////////////////////////////////
  // Internal Methods
  @Override
  public boolean isEmpty() {
	  // This check has side effects. Every call on a non-empty queue counts an arrival and may
	  // drop head packets, so callers must call it once per dequeue.
	  boolean isEmpty = super.isEmpty();
	  
	  if (isEmpty) {
		  dropping = false;
	  } else {
		  packetsArrived++;
		  PointInTime now = Calendar.getInstance().getSystemTime();
		  boolean ok_to_drop = dodeque(now); 
		  
		  if (dropping) {  
			  if (!ok_to_drop) {
				  //sojourn time below target - leave dropping state
				  dropping = false;
			  } else if (now.isAfterOrEqual(drop_next)) {
				  //It's time for the next drop. Drop the current
				  // packet and dequeue the next.  The dequeue
				  // might take us out of dropping state.
				  // If not, schedule the next drop.
				  // A large amount of packets in queue might
				  // result in multiple drop state changes so
				  // we put in a loop here.
				  while(now.isAfterOrEqual(drop_next) && dropping) {						 
					  dropScheduledNext();
					  packetsDropped++;
				      
					  // Emptiness is checked again after each drop, so the returned value reflects
					  // the packets that are left.
					  isEmpty = queue.isEmpty();
					  if (!isEmpty) {
						  packetsArrived++;
					  }					  
					  count++;
					  
					  ok_to_drop = dodeque(now);
					  if (!ok_to_drop) {
						  //leave dropping state
						  dropping=false;
					  } else {  
						  // The next drop is spaced from the previous scheduled time, not from
						  // now, so the drop pace keeps tightening while dropping continues.
						  drop_next = control_law(drop_next);
					  }
				  }
			  }
		  } else if (    ok_to_drop
				      && (   new Duration(drop_next, now).isLessThan(interval)
				          || new Duration(first_above_time, now).isGreaterThanOrEqualTo(interval))) {					  					  
			  	  // If min went above target close to when it last went
				  // below, assume that the drop rate that controlled the
				  // queue on the last cycle is a good  starting point to
				  // control it now ( count>2 explained below).
				  dropScheduledNext();
				  packetsDropped++;
				  
				  isEmpty = super.isEmpty();
				  if (!isEmpty) {
					  packetsArrived++;
				  }				  
				  ok_to_drop = dodeque(now);	
				  
				  dropping = true;
				  // If we were recently dropping and the controlling
				  // the drop rate, the last drop frequency is a good
				  // place to begin
				  if (new Duration(drop_next, now).isLessThan(interval)) {
					  // Re-entering within one interval of the last scheduled drop resumes near
					  // the old rate. For example, count 5 becomes 3, and anything at or below 2
					  // becomes 1.
					  count = count>2? count-2:1;
				  } else {
					  count = 1;
				  }
				  // We don't have to set our drop state in the control_law function
				  // since a new packet arrives before the control law is needed  
				  drop_next = control_law(now);				  
		 }
	  }
	  
	  if (lineWriter != null) {
		  lineWriter.write(packetsArrived + ";" +
				           packetsDropped + ";" + 
				           (getCurrentNumberOfUnits()/1500) + ";" +  //TODO: remove constant
				           sojourn_time); 
	  }
	  
	  return isEmpty;
  }
  
  /**
   * count must be at least 1 here, and both callers set it first. Example: count 1 gives +100 ms,
   * count 4 gives +50 ms, count 100 gives +10 ms.
   */
  PointInTime control_law(PointInTime nextDrop) {
      // invsqrt = 1/sqrt(count)
      // t = t0 + interval*invsqrt 
	  
      return nextDrop.plus(interval.multiplyBy(1.0/Math.sqrt(count)));     
  }   
  	
  /**
   * Returns true only when the head packet has been at or above target continuously for one
   * interval while at least maxpacket units are queued. PointInTime.ZERO means "not above".
   */
  boolean dodeque( PointInTime now) {
	boolean ok_to_drop = false;
	if (queue.isEmpty()) {
		// Queue is now empty, reset first_above_time
		first_above_time = PointInTime.ZERO;				  
	} else {
		//Take a look at the packet, but do not dequeue it. That's
		// only done in the dropScheduledNext function
		QueueEntry qe = queue.get(0);			 
		sojourn_time = new Duration(qe.getArrivalTime(), now);
		
		// Best efforts to this target is at least it's MTU. Since our codel
		// function does not know anything about where a packet sits in a queue
		// (queue code queries us), we calculate sojourn time per packet and
		// handle local minima. This is based on the assumption that you're
		// draining a queue fast enough to drop below target latency.
		// Ignore sojourn times if the queue size is smaller than MTU
		if (   sojourn_time.isLessThan(target)
			|| getCurrentNumberOfUnits() < maxpacket) {
			// went below so we'll stay below for at least interval
			first_above_time = PointInTime.ZERO;
		} else {
			// This is an identity comparison, so "not above" must always be stored as the
			// PointInTime.ZERO constant itself.
			if (first_above_time == PointInTime.ZERO) {
				//just went above from below. If we still are above
				// at first_above_time, we'll have a problem, so 
				// prepare for us.
				first_above_time = now.plus(interval);
			} else if (now.isAfterOrEqual(first_above_time)) {
				ok_to_drop = true;
			}
		}
	}
	
	return ok_to_drop;
  }  
	
  ////////////////////////////////////////////////
  // Methods from interface SimpleQueuingDiscipline	
  @Override
  public boolean wouldStore(Message msg) {
	  // Every message is accepted; losses only happen at dequeue time inside isEmpty().
	  return true;		
  }
  
  ////////////////////////////////////////////////
  // Methods from interface Tracing
  @Override
  public String getStatus() {			
	  return null;
  }
  @Override
  public String getStatus(String key) {
	  return null;
  }
  
  @Override
  public String getHeader() {		
	  return "#time;" +
	          "packetsArrived;" +
              "packetsDropped;" +
              "currentNumberOfUnits/1500;" + //TODO: Remove hardcoded value
              "sojourn_time";
  }
  @Override
  public void setLineWriter(LineWriter writer) {
      lineWriter = writer;
      lineWriter.writeHeader(getHeader());
  }
}
