/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.algorithms.queuingDisciplines;

import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.probability.StdProbabilityStatistic;

import java.util.LinkedList;

/**
 * A FIFO queue of messages with a capacity in units (bytes). Subclasses decide with wouldStore
 * whether an arriving message is stored; lossProbability counts every message once, at its
 * departure or loss.
 */
public abstract class QueuingDiscipline {

	public static class QueueEntry {
		private final Message message;
		private final PointInTime arrivalTime;

		public QueueEntry(Message message, PointInTime arrivalTime) {
			this.message = message;
			this.arrivalTime = arrivalTime;
		}

		public Message getMessage() {
			return message;
		}

		public PointInTime getArrivalTime() {
			return arrivalTime;
		}
	}

	protected final SimNode simNode;
	protected final LinkedList<QueueEntry> queue = new LinkedList<QueueEntry>();
	/** -1 stands for no limit. */
	protected int maxSizeInUnits = -1;
	protected final StdProbabilityStatistic lossProbability;
	private long currentNumberOfUnits = 0;

	protected QueuingDiscipline(SimNode ownNode) {
		this.simNode = ownNode;
		this.lossProbability = new StdProbabilityStatistic(simNode.createChildNode("LossProbability"));
	}

	public abstract boolean wouldStore(Message msg);

	/** Stores the message if wouldStore agrees. @return whether it was stored */
	public boolean handleMessage(Message msg) {
		QueueEntry entry = new QueueEntry(msg, Calendar.getInstance().getSystemTime());
		if (wouldStore(msg)) {
			queue.add(entry);
			currentNumberOfUnits += msg.getLength();
			statsUpdateEnqueue(entry);
			return true;
		}
		lossProbability.update(1, true);
		statsUpdateLoss(entry);
		return false;
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	/** Asks isEmpty once; the head message, or null. */
	public Message dequeue() {
		return isEmpty() ? null : pop().getMessage();
	}

	protected QueueEntry pop() {
		QueueEntry entry = queue.removeFirst();
		currentNumberOfUnits -= entry.getMessage().getLength();
		lossProbability.update(1, false);
		statsUpdateDequeue(entry);
		return entry;
	}

	/** Drops the message that would leave next. */
	protected void dropScheduledNext() {
		QueueEntry entry = queue.removeFirst();
		currentNumberOfUnits -= entry.getMessage().getLength();
		lossProbability.update(1, true);
		statsUpdateLoss(entry);
	}

	public long getCurrentNumberOfUnits() {
		return currentNumberOfUnits;
	}

	public int getCurrentNumberOfMessages() {
		return queue.size();
	}

	public int getMaxSizeInUnits() {
		return maxSizeInUnits;
	}

	public String getName() {
		return simNode.getFullName();
	}

	protected void statsUpdateEnqueue(QueueEntry entry) {
	}

	protected void statsUpdateDequeue(QueueEntry entry) {
	}

	protected void statsUpdateLoss(QueueEntry entry) {
	}
}
