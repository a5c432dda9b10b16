package ikr.protocolsupport.meters;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.simlib.algorithms.MessageClassificator;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.OnePointMeter;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.ports.Port;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * Writes the rate once per interval. A self-rescheduling calendar event drives it, not message
 * arrivals, so idle intervals still produce a line.
 */
public class IntervalRateTracer extends OnePointMeter implements Tracing {
  
  protected LineWriter writer;
  
  protected final boolean measureClassesIndividually;
  protected final MessageClassificator<?, Integer> mapOfClassAggregates;
  protected long totalAggregate;
  
  private final String separator;
  private final SimNode simNode;
  
  protected final Duration interval;
  protected PointInTime lastReset;
  
  public IntervalRateTracer(SimNode ownNode, Parameters pars) {
    this(ownNode, pars, Duration.fromSeconds(pars.get(ownNode, "IntervalInSeconds").asDouble()));
  }
  
  public IntervalRateTracer(SimNode ownNode, Parameters pars, Duration interval) {
    this(ownNode, pars, interval, pars.getOrUseDefault(ownNode,"measureClassesIndividually","false").asBoolean());
  }
  
  @SuppressWarnings("unchecked")
  public IntervalRateTracer(SimNode ownNode, Parameters pars, Duration _interval, 
                     boolean _measureClassesIndividually) {
    this.simNode = ownNode;
    this.separator = pars.getOrUseDefault(ownNode,"Separator",";").asString();
    
    this.mapOfClassAggregates = 
        pars.getOrUseDefault(simNode, "MessageClassificator", "ikr.protocolsupport.algorithms.messageclassificators.FiveTupelClassificator")
            .asInstance(MessageClassificator.class, simNode.createChildNode("MessageClassificator"), pars);

    this.interval = _interval;
    this.measureClassesIndividually = _measureClassesIndividually;
    
    final CalendarCallback cb = new CalendarCallback() {
      @Override
      public void execute() {
        PointInTime now = Calendar.getInstance().getSystemTime();
        lastReset = now;
        writeStatusAndResetAggregates();
        // Reposts relative to the current time. A zero interval would repost at the same instant
        // indefinitely.
        Calendar.getInstance().postEvent(this, null, now.plus(interval));
      }
    };
    // The first event runs at time zero. setLineWriter must have been called before that, because
    // the callback writes without checking for null.
    Calendar.getInstance().postEvent(cb, null, PointInTime.ZERO);
  }
  
  protected void writeStatusAndResetAggregates() {
    /*
     * measure the total rate
     */
    double value = totalAggregate / interval.toSeconds();
    // Assumes bytes. For example, 250000 bytes in a 2 s interval gives 1.000000.
    value = (value * 8)/1e6; // converting value to MBit per second
    String rateStr = new DecimalFormat("0.000000").format(value);
    // reset the total aggregate
    totalAggregate = 0;
    
    /*
     * if required, also consider every class separately
     */
    
    if (measureClassesIndividually) {
      // Entries are zeroed rather than removed, so every class seen so far gets a column in each
      // later line.
      for (Map.Entry<?, Integer> e : mapOfClassAggregates.getEntrySet()) {
        // measure the rate of the corresponding class
        double svalue = e.getValue() / interval.toSeconds();
        svalue = (svalue * 8)/1e6;
        // add the rate of the class to the status-string
        rateStr += separator + new DecimalFormat("0.000000").format(svalue);
        // reset the the aggregate for the next interval
        e.setValue(0);
      }
    }
    
    writer.write(rateStr);
  }
  
  @Override
  protected void evaluateMessage(Message msg, Port port) {
    
    if (measureClassesIndividually) {
      Integer val = mapOfClassAggregates.getConsumer(msg); // determine the corresponding aggregate
      if (val == null) {
        // msg is the first message of its class
        val = 0;
      } 
      // Per-class sums are int and the length is cast to int, while the total is kept as a long.
      val += (int)msg.getLength(); // increase the aggregate and set the value for the appropriate class and update the aggregate
      mapOfClassAggregates.insertConsumer(msg,val);
    }
    totalAggregate += msg.getLength();
  }
  
  @Override
  public String getStatus() {
    return null;
  }

  /**
   * Reports the running interval without resetting anything and ignores the keyword. It divides by
   * the full interval even when less time has passed.
   */
  @Override
  public String getStatus(String keyword) {
    // measure the rate of the total traffic coming through the port
    double value = totalAggregate / interval.toSeconds();
    value = (value * 8)/1e6; // converting value to MBit per second
    String rateStr = new DecimalFormat("0.000000").format(value);
    if (measureClassesIndividually) {
      // measure the rate of traffic of each class
      for(Map.Entry<?, Integer> e : mapOfClassAggregates.getEntrySet()){
        double svalue = e.getValue()/interval.toSeconds();
        svalue = (svalue * 8)/1e6;
        rateStr += separator+new DecimalFormat("0.000000").format(svalue);
      }
    }
    return rateStr;
  }

  @Override
  public String getHeader() {
    // The columns in angle brackets exist only when classes are measured individually.
    return  "#timestamp;"
            + "totalRateInMbps<;"
            + "rateOfTrafficClass1;"
            + "rateOfTrafficClass2;"
            + "...>";
  }

  @Override
  public String getName() {
    return simNode.getFullName();
  }

  @Override
  public void setLineWriter(LineWriter _writer) {
    // The header is written as soon as the writer is attached.
    this.writer = _writer;
    this.writer.writeHeader(getHeader());
  }
}
