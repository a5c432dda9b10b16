/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.meters.length;

import ikr.simlib.messages.Message;
import ikr.simlib.meters.OnePointMeter;
import ikr.simlib.ports.Port;
import ikr.simlib.statistics.UnweightedSampleCollector;

/** Feeds the length of each message that passes to a statistic. */
public class MessageLengthMeter extends OnePointMeter {

	private final UnweightedSampleCollector<Long> statistic;

	public MessageLengthMeter(UnweightedSampleCollector<Long> statistic) {
		this.statistic = statistic;
	}

	protected boolean useMessage(Message msg) {
		return true;
	}

	protected void evaluateSample(Message msg, long sample) {
		statistic.update(sample);
	}

	@Override
	protected void evaluateMessage(Message msg, Port port) {
		if (useMessage(msg)) {
			evaluateSample(msg, msg.getLength());
		}
	}
}
