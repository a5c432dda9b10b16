/*
 * Measures the throughput of messages passing one point over consecutive fixed periods of
 * simulated time, either in total or per message class. Each evaluateMessage call first checks
 * whether the open period has ended. If so, it reports zero for wholly skipped periods, computes
 * and writes the finished period's rate and resets the counters, then adds the new message to the
 * period that is now open. Periods close only when a message arrives, so a period is reported once
 * a later message is seen. Rates go to updateStatistic, an empty hook for subclasses, and to the
 * one line writer that setLineWriter stored for the current mode.
 */
package ikr.protocolsupport.meters;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.simlib.algorithms.MessageClassificator;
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

public class DataMsgShortTermRateMeter extends OnePointMeter implements Tracing {

  /**
   * Sum of message lengths in the open period over all classes; reset to 0 at each rollover.
   */
  protected int aggregatedValues;
  /**
   * Classificator used as a map from message class to that class's summed length in the open
   * period; entries are zeroed, not removed, so a class keeps its column once seen.
   */
  protected final MessageClassificator<?, Integer> mapOfAggregatedValues;
  
  /**
   * Start of the open period; the period includes the instant start plus shortTermPeriod itself.
   */
  protected PointInTime startOfLastInterval;
  protected final Duration shortTermPeriod;
  protected final boolean measureClassesIndividually;
  
  private final String separator;
  private final SimNode simNode;
  private LineWriter rateWriter;
  private LineWriter totalRateWriter;
  
  public DataMsgShortTermRateMeter(SimNode ownNode, Parameters pars) {
    this(ownNode, pars, 
         Duration.fromSeconds(pars.get(ownNode, "MeasurementPeriod").asDouble()), 
         pars.get(ownNode, "MeasureIndividually").asBoolean());
  }
  
  @SuppressWarnings("unchecked")
  public DataMsgShortTermRateMeter(SimNode ownNode, Parameters pars, Duration measurementPeriod,
                                   boolean measureIndividually) {
    this.simNode = ownNode;
    this.aggregatedValues = 0;
    this.mapOfAggregatedValues = 
        pars.getOrUseDefault(simNode, "MessageClassificator", "ikr.protocolsupport.algorithms.messageclassificators.FiveTupelClassificator")
            .asInstance(MessageClassificator.class, simNode.createChildNode("MessageClassificator"), pars);
    
    this.startOfLastInterval = PointInTime.ZERO;
    this.shortTermPeriod = measurementPeriod;
    this.measureClassesIndividually = measureIndividually;
    
    this.separator = ";";
  }
  
  @Override
  protected void evaluateMessage(Message msg, Port port) {
     PointInTime currentTime = Calendar.getInstance().getSystemTime();
    // The test is strictly before, so a message exactly at start plus period still counts in the
    // open period.
    if (startOfLastInterval.plus(shortTermPeriod).isBefore(currentTime)) {

      // Whole periods between the end of the open period and now: start 0 s, period 1 s and now
      // 3.5 s give floor(2.5) = 2.
      double missedShortTermPeriods 
          = Math.floor(new Duration(startOfLastInterval, currentTime).plus(shortTermPeriod.negated())
                                                                     .ratio(shortTermPeriod));

      if (missedShortTermPeriods > 0) {
        // The skipped periods enter the statistic as one zero sample weighted by their count, but
        // each writer gets a single zero line however many periods were skipped.
        updateStatistic(0d, missedShortTermPeriods);
        if (rateWriter != null) {
          String rateStr = "0.0";            
          for (Integer e : mapOfAggregatedValues.getConsumers()) {
            rateStr += separator + "0.0";
          }
          
          rateWriter.write(rateStr);
        }
        if (totalRateWriter != null) {
          totalRateWriter.write("0.0");
        }
      }
      
      // The finished period's rate in length units per second; in total mode this value, before
      // the Mbit conversion, is the sample passed to updateStatistic.
      double value = aggregatedValues / shortTermPeriod.toSeconds();
      
      if(!measureClassesIndividually){
        updateStatistic(value);
      }
      value = (value * 8)/1e6; // converting value to MBit per second
      
      String rateStr = new DecimalFormat("0.000000").format(value);
      // write the total rate but postpone writing the class-rates until all are calculated;
      
      if (totalRateWriter != null) {
        totalRateWriter.write(rateStr);
      }
      
      aggregatedValues = 0;
      
      // In per-class mode the line for rateWriter starts with the total rate and appends one
      // column per class in the classificator's entry order, each class aggregate being zeroed
      // after use.
      if (measureClassesIndividually) {
        // process each class
        for (Map.Entry<?, Integer> e : mapOfAggregatedValues.getEntrySet()) {
          double svalue = e.getValue() / shortTermPeriod.toSeconds();
          svalue = (svalue * 8)/1e6;
          // Each class rate in Mbit/s is a separate unit-weight sample, so in this mode the
          // statistic gets class rates but not the total.
          updateStatistic(svalue);
          rateStr += separator + new DecimalFormat("0.000000").format(svalue);
          // reset the class-aggregates
          e.setValue(0);
        }
        if(rateWriter != null){
          rateWriter.write(rateStr);
        }    
      }
      
      // Jump past the skipped periods so the new period contains now: start 0 s, period 1 s and 2
      // skipped give a new start of 3 s, and the period runs to 4 s.
      startOfLastInterval = startOfLastInterval.plus(shortTermPeriod.multiplyBy(missedShortTermPeriods)
                                                                    .plus(shortTermPeriod));
    }
    
    /*
     * aggregate the message length per class for the current interval
     */
    
    if (measureClassesIndividually) {
      // Aggregation comes after the rollover, so the message that closes a period counts towards
      // the next one.
      Integer val = mapOfAggregatedValues.getConsumer(msg); // determine the corresponding aggregate
      if (val == null) {
        // msg is the first of its class
        val = 0;
      } 
      val += (int)msg.getLength(); // increase value+message length
      mapOfAggregatedValues.insertConsumer(msg,val); // save for next msg
    }
    
    aggregatedValues += msg.getLength();
    
  }
  
  /**
   * Hook for subclasses that receives each rate sample with its weight; this class records
   * nothing.
   */
  protected void updateStatistic(double sample, double weight) {
  }

  protected final void updateStatistic(double sample) {
    updateStatistic(sample, 1.0);
  }

  @Override
  public String getStatus() {
    return null;
  }

  @Override
  public String getStatus(String keyword) {
    return null;
  }

  @Override
  public String getHeader() {
    return null;
  }

  @Override
  public String getName() {
    return simNode.getFullName();
  }

  /**
   * Only one writer is set, chosen by mode: rateWriter for per-class lines, totalRateWriter for
   * total-only lines; no header is written.
   */
  @Override
  public void setLineWriter(LineWriter writer) {
    if(measureClassesIndividually){
      this.rateWriter = writer;
    }else{
      this.totalRateWriter = writer;
    }
  }
}
