/*
 * Length meter that records each accepted message's length multiplied by 8, turning byte lengths
 * into bits.
 */
package ikr.protocolsupport.meters;

import ikr.simlib.messages.Message;
import ikr.simlib.meters.length.MessageLengthMeter;
import ikr.simlib.ports.Port;
import ikr.simlib.statistics.UnweightedSampleCollector;

/**
 * Transforms message length in byte into message length in bit.
 *
 */
public class MessageLengthMeterInBits extends MessageLengthMeter{

  public MessageLengthMeterInBits(UnweightedSampleCollector<Long> statistic) {
    super(statistic);
  }
  
  public static MessageLengthMeterInBits createWithLongStatistic(UnweightedSampleCollector<Long> statistic){
    return new MessageLengthMeterInBits(statistic);
  }
  
  /**
   * Adapts a Double collector by wrapping it in a Long collector that forwards each sample as a
   * double.
   */
  public static MessageLengthMeterInBits createWithDoubleStatistic(final UnweightedSampleCollector<Double> statistic){
    return new MessageLengthMeterInBits(new UnweightedSampleCollector<Long>(){
      @Override
      public void update(Long value) {
        statistic.update(value.doubleValue());
      }
    });
  }

  @Override
  protected void evaluateMessage(Message msg, Port port) {
    // Messages rejected by useMessage are ignored; a 1500-byte message is recorded as 12000.
    if(useMessage(msg)){
      evaluateSample(msg, msg.getLength()*8); // measure length in bits
    }    
  }
}
