/*
 * Feeds every message length observed at one point into three statistics, created on child nodes
 * named Rate, Volume and Distribution, and can trace it. evaluateMessage calls both
 * updateStatistic overloads for each message. The two-argument overload fills the distribution,
 * stores length times 8 as the current rate, writes that rate through the line writer if one is
 * set, and updates the rate statistic. The one-argument overload adds the length to the volume
 * sum.
 */
package ikr.protocolsupport.meters;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.simlib.events.time.Duration;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.OnePointMeter;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.Port;
import ikr.simlib.statistics.batchsum.BatchSumStatistic;
import ikr.simlib.statistics.batchsum.StdBatchSumStatistic;
import ikr.simlib.statistics.distribution.StdDistributionStatistic;
import ikr.simlib.statistics.sample.SampleStatistic;
import ikr.simlib.statistics.sample.StdSampleStatistic;

/**
 * Records the length of each message in rate, volume and distribution statistics.
 */
@Deprecated
public class RateMeterAndWriter extends OnePointMeter implements Tracing{
  private LineWriter writer;
  
  private double rate;
  
  protected SimNode simNode;
  
  protected final SampleStatistic rateStatistic;
  protected final BatchSumStatistic sumStatistic;
  protected final StdDistributionStatistic distributionStatistic;
  
  /**
   * arraySize, lowerLimit and upperLimit configure the bins of the distribution statistic.
   */
  public RateMeterAndWriter(int arraySize, double lowerLimit, double upperLimit, Duration shortTermPeriod, boolean measurePortsIndividually, SimNode ownNode) {
    super();
    this.simNode = ownNode;
    this.rateStatistic = new StdSampleStatistic(simNode.createChildNode("Rate"));
    this.sumStatistic = new StdBatchSumStatistic(simNode.createChildNode("Volume"));
    this.distributionStatistic = new StdDistributionStatistic(arraySize, lowerLimit, upperLimit, simNode.createChildNode("Distribution"));
   
  }
  

    protected void updateStatistic(double sample, double weight) {
      distributionStatistic.update(sample, weight);
      rate = sample*8;
      if(writer != null){
        // The line is written before rateStatistic is updated and carries only the rate, e.g.
        // 4000.0 for a 500-byte message.
        writer.write(getStatus()); // just writes rates, no other stats..
      }
      rateStatistic.update(rate);
    }
    
    protected void updateStatistic(long sample) {
      sumStatistic.update(sample);
    }
  
  @Override
  public String getStatus() {
    return rate+"";
  }

  @Override
  public String getStatus(String keyword) {
    // Only the keyword rate is recognised; any other keyword gives null.
    if (keyword.equals("rate")) {
      return rate+"";
    } else {
      return null;
    }
  }

  @Override
  public String getHeader() {
    return "#time[s];rate[bit/s]";
  }

  @Override
  public String getName() {
    return simNode.getName();
  }

  @Override
  public void setLineWriter(LineWriter writer) {
    this.writer = writer;
    this.writer.writeHeader(getHeader());
  }

  /**
   * Each message updates rateStatistic once, with its length times 8. The length also goes into
   * the distribution with weight 1 and into the volume sum.
   */
  @Override
  protected void evaluateMessage(Message msg, Port port) {
    updateStatistic(msg.getLength(), 1.0);
    updateStatistic(msg.getLength());
  }

}
