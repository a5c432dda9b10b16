/*
 * Measures, over consecutive fixed periods of simulated time, the total throughput at one point
 * and, optionally, the throughput of each TCP flow keyed by source port, plus Jain's fairness
 * index across those flows. Each evaluateMessage call adds the message to the open period and then
 * checks whether that period has ended. On rollover it writes zeros for skipped periods, computes
 * the total and per-flow rates in Mbit/s, feeds the TotalRate, Fairness and per-flow statistics,
 * writes a line and resets the counters. Per-flow statistics come from a fixed pool filled at
 * construction.
 */
package ikr.protocolsupport.meters;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.messages.IPPacket;
import ikr.protocolsupport.messages.TCPMessage;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.OnePointMeter;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.Port;
import ikr.simlib.statistics.sample.StdSampleStatistic;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class ShortTermRateMeter extends OnePointMeter implements Tracing {
  
  protected int aggregatedValues;
  /**
   * Summed length per source port in the open period; insertion-ordered, with entries zeroed
   * rather than removed, so a flow keeps its column and its place in the fairness count.
   */
  protected final Map<Integer, Integer> mapOfAggregatedValues;
  /**
   * Per-flow statistic for each port that received one from listOfStats; a port keeps its
   * statistic once assigned.
   */
  protected final Map<Integer, StdSampleStatistic> mapOfStats;
  /**
   * Pool of unassigned per-flow statistics named RateFlow0 onwards; it holds maxNumFlows entries,
   * 1 with the shorter constructor.
   */
  protected final LinkedList<StdSampleStatistic> listOfStats;
  
  protected PointInTime startOfLastInterval;
  protected final Duration shortTermPeriod;
  protected final boolean measurePortsIndividually;
  
  protected final StdSampleStatistic totalRateStat;
  protected final StdSampleStatistic fairnessStat;
  
  private LineWriter rateWriter;
  private SimNode simNode;
  
  
  public ShortTermRateMeter(SimNode ownNode, Duration shortTermPeriod, 
                            boolean measurePortsIndividually) {
    this(ownNode, shortTermPeriod, measurePortsIndividually, 1);
  }
  
  public ShortTermRateMeter(SimNode ownNode, Duration shortTermPeriod, 
                      boolean measurePortsIndividually, int maxNumFlows) {
    super();
    this.simNode = ownNode;
    this.shortTermPeriod = shortTermPeriod;
    this.measurePortsIndividually = measurePortsIndividually;
    
    this.aggregatedValues = 0;
    this.mapOfAggregatedValues = new LinkedHashMap<Integer, Integer>();
    this.mapOfStats = new LinkedHashMap<Integer, StdSampleStatistic>();
    this.listOfStats = new LinkedList<StdSampleStatistic>();
    this.startOfLastInterval = PointInTime.ZERO;
    
    this.totalRateStat = new StdSampleStatistic(simNode.createChildNode("TotalRate"));
    this.fairnessStat = new StdSampleStatistic(simNode.createChildNode("Fairness"));
    
    for(int i=0; i<maxNumFlows;i++){
      this.listOfStats.add(new StdSampleStatistic(simNode.createChildNode("RateFlow"+i)));
    }
  }

  @Override
  protected void evaluateMessage(Message msg, Port port) {
    // The length is added before the rollover check, so the message that ends a period is counted
    // in that period's rate.
    aggregatedValues += msg.getLength();
    if(measurePortsIndividually){
      // Port 0 means the message is not Ethernet carrying IP carrying TCP; such messages count in
      // the total but never get a per-flow entry.
      int tcpPort = 0;
      if(msg instanceof EthernetFrame && ((EthernetFrame) msg).nextIsIP()){
        if (new IPPacket((DataMessage) msg).nextIsTCP()) {
          TCPMessage tcpmsg = new TCPMessage((DataMessage) msg);
          tcpPort = tcpmsg.getSourcePortNum();
        }
      }
      int len = 0;
      Integer aggregated = mapOfAggregatedValues.get(tcpPort);
      if(aggregated != null){
        len += aggregated;
      }
      len += msg.getLength();
      if(tcpPort != 0){
        mapOfAggregatedValues.put(tcpPort, len);
      }
    }
    
    PointInTime currentTime = Calendar.getInstance().getSystemTime();
    // The test is strictly before, so a message exactly at the period's end stays in it; periods
    // close only when a message arrives.
    if (startOfLastInterval.plus(shortTermPeriod).isBefore(currentTime)) {

      // Start 0 s, period 1 s and now 3.5 s give floor(2.5) = 2 skipped periods.
      int missedShortTermPeriods = (int) Math.floor(new Duration(startOfLastInterval, currentTime)
              .plus(shortTermPeriod.negated())
              .ratio(shortTermPeriod));

      if (missedShortTermPeriods > 0) {
        // Each skipped period adds one zero sample to totalRateStat, but only one zero line is
        // written, with fairness 1.0 and one zero per known flow.
        updateRateStatistic(0d, missedShortTermPeriods);
        if (rateWriter != null) {
          String result = "0.0" + rateWriter.getDelimiter() + "1.0";
          for (int i = 0; i < mapOfAggregatedValues.size(); i++) {
            result += rateWriter.getDelimiter() + "0.0";
          }
          rateWriter.write(result);
        }
      }
      
      double value = aggregatedValues / shortTermPeriod.toSeconds();
      value = (value * 8)/1e6; // converting value to MBit per second
      updateRateStatistic(value);
      String str = new DecimalFormat("0.000000").format(value);
      
      aggregatedValues = 0;
      
      double sum = 0;
      double sqsum = 0;
      double n = 0;
      String rateStr = "";
      if(measurePortsIndividually){
        // Flows idle in this period still contribute a zero rate and raise n, so two known flows
        // at 2 and 0 Mbit/s give 4 / (2 * 4) = 0.5.
        for (Map.Entry<Integer, Integer> e : mapOfAggregatedValues.entrySet()) {
          // measure rate
          double flowValue = e.getValue()/shortTermPeriod.toSeconds();
          flowValue = (flowValue * 8)/1e6;
          rateStr += ";"+new DecimalFormat("0.000000").format(flowValue);
          e.setValue(0); // reset
          // accumulate values for the fairness index
          n++;
          sum += flowValue;
          sqsum += flowValue*flowValue;
          
          int tcpPort = e.getKey();
          // Pool statistics go to flows in map order, which is the order the flows were first
          // seen; once the pool is empty, further flows get no statistic, though their rates still
          // appear in the line.
          StdSampleStatistic stat = mapOfStats.get(tcpPort);
          if (stat != null) {
            // stat does exist for tcpPort ==> update
            stat.update(flowValue);
          } else {
            // stat does not yet exist ==> assign stat if possible
            if (!listOfStats.isEmpty()) {
              stat = listOfStats.pop();
              stat.update(flowValue);
              mapOfStats.put(tcpPort, stat);
            }
          }
          
        }
      }
      // Jain's index: flows at 1 and 3 Mbit/s give 16 / (2 * 10) = 0.8, and equal rates give 1.
      // Without a flow rate above 0 it is 1, as in the lines for missed periods.
      double fairness = sqsum == 0 ? 1.0 : (sum*sum)/(n*sqsum);
      updateFairnessStatistic(fairness);
      // The line holds the total rate, the fairness with five decimals and then one column per
      // known flow, joined with semicolons.
      str += ";" + new DecimalFormat("0.00000").format(fairness) + rateStr;
      
      if (rateWriter != null) {
        rateWriter.write(str);
      }
      
      // Move the start past the skipped periods so the new period contains now: start 0 s, 2
      // skipped and a 1 s period give a new start of 3 s.
      startOfLastInterval = startOfLastInterval.plus(shortTermPeriod.multiplyBy(missedShortTermPeriods))
              .plus(shortTermPeriod);    
    }
    

  
  }
  
  /**
   * Adds the value weight times, each with unit weight, so weight 3 gives three zero samples.
   */
  protected final void updateRateStatistic(double value, int weight) {
    for(int i = 0; i<weight; i++){
      totalRateStat.update(value);
    }
  }

  protected final void updateRateStatistic(double value) {
    totalRateStat.update(value);
  }
  
  protected final void updateFairnessStatistic(double value){
    fairnessStat.update(value);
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
    return "#time;totalRate;fairness;rate for each flow";
  }

  @Override
  public String getName() {
    return simNode.getFullName();
  }

  /**
   * Stores the writer without writing the header from getHeader.
   */
  @Override
  public void setLineWriter(LineWriter writer) {
    this.rateWriter = writer;
  }

}
