package ikr.protocolsupport.algorithms.queuingDisciplines;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.simlib.algorithms.queuingDisciplines.BoundedFIFOQDisc;
import ikr.simlib.algorithms.queuingDisciplines.ProbabilisticQueuingDiscipline;
import ikr.simlib.algorithms.queuingDisciplines.QueuingDiscipline;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.ParameterException;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.random.RandomNumberGenerator;

/**
 * <p>
 * Base class for Random Early Detection Queuing Disciplines.
 * <p>
 * This base implementation can only drop packets; marking is left to subclasses that override
 * {@link #isMarkable(Message)} and {@link #markCurrentMessage(Message)}, e.g. {@link RedIpQDisc}.
 * 
 * <h1>About AQM Queuing-Disciplines</h1>
 * These Queuing Disciplines drop or mark packets according to their "marking probability".
 * This probability is governed by three parameters:
 * <dl>
 * <dt>Minimum Threshold ({@link #minThreshold}) ($min_{th}$)
 * <dd>If the average queue-length is not more than this threshold, no packet will be dropped.
 * <dt>Maximum Threshold ({@link #maxThreshold}) ($max_{th}$)
 * <dd>If the average queue-length is more than this threshold, every packet will be dropped.
 * <dt>MaxMarkingProbability ({@link #maxMarkingProb}) ($max_{p}$)
 * <dd>This is the marking probability when the average queue-length is equal to {@link #maxThreshold}.
 * </dl>
 * The values $min_{th}$, $max_{th}$ and $max_{p}$ are the main configurable parameters of these queue.
 * An additional setting - the queue weight ($w$) is the time constant of a low-pass filter to compute the average queue size.
 * 
 * <h1>Random Early Detection Queuing Discpline</h1>
 * Let there be $q$ the actual queue length and $avg_q$ its average.
 * $avg_q$ is computed as an exponentially-weighted moving average $avg_q = (1 - w) avg_q + w q$.
 * The marking probability is computed as follows:
 * <ol>
 * <li>Compute $p_b$ from $avg_q$: $p_b$ equals 0 if $avg_q <= min_{th}$, $p_b$ equals $max_p (avg_q - min_{th})/(max_{th} - min_{th})$ if $min_{th} < avg_q <= max_{th}$
 * and $p_b$ equals 1 if $max_{th} < avg_q$.
 * <li>Finally, with the number of packets that have arrived since the last packet was marked is denoted as <tt>count</tt> and $p_b$ as described above,
 * the final marking probability becomes:
 * $p_a = p_b / (1 - count p_b)$
 * </ol>
 * 
 * <p>
 * {@link #curMarkingProb} is $p_b$; $p_a$ is only computed per arriving packet and not stored.
 * 
 * <h1>Implementation Details</h1>
 * The queue has to be aware of the byte-transmission duration, which is needed to update the average-queue-length while the queue
 * was idle ({@link #updateAverageQueueLength()}). It is either given as parameter or derived from observed departures.
 */
public class REDQDisc extends BoundedFIFOQDisc implements Tracing, ProbabilisticQueuingDiscipline {
    
    /** The assumed size in bytes of a small packet (for example an ACK-packet), used while the queue is idle */
    private final int ASSUMEDSMALLPACKETSIZE = 80;
    
    /**
     * Average queue length, in queue units, at or below which nothing is marked or dropped and
     * count is reset to 0.
     */
    protected int minThreshold;
    
    protected int maxThreshold;
    
    protected double weight;
    
    protected double maxMarkingProb;
    
    protected Duration byteTransmitDuration;

    protected double curMarkingProb;
    
    protected double averageQueueLength = 0.0;
    
    /**
     * Counts arrivals since the last mark or drop. It advances only while p_b is strictly between
     * 0 and 1. It starts at -1, so a first increment without an earlier reset yields 0.
     */
    private int count = -1;

    /**
     * Time of the previous arrival. The idle decay in updateAverageQueueLength measures from here.
     */
    private PointInTime q_time = PointInTime.ZERO; 
    
    protected long packetsArrived = 0, packetsMarked = 0, packetsDropped = 0, packetsTransmitted = 0;
    
    protected final boolean deriveTransmissionDuration;
    
    private PointInTime lastPacketSent;
    
    private PointInTime lastPacketReceived = null;
    
    /**
     * Long.MIN_VALUE means no departure is currently recorded.
     */
    private long lastPacketSize = Long.MIN_VALUE;
    
    private boolean hadTwoPacketsInQ = false;
    
    protected boolean transmissionDurationDerived = false;

    /** destination */
    protected LineWriter writer;
    
    public REDQDisc(
        int size,
        double weight,
        int minTh,
        int maxTh,
        double maxProb,
        Duration byteTxDuration,
        SimNode ownNode
    ) {
        super(ownNode, size); // Call super selects the queue-size only.

        this.minThreshold = minTh;
        this.maxThreshold = maxTh;
        this.maxMarkingProb = maxProb;
        this.weight = weight;
        
        this.deriveTransmissionDuration = false;
        this.byteTransmitDuration = byteTxDuration;
        
        // Checked only with assertions enabled. A null byteTxDuration throws a
        // NullPointerException here regardless.
        assert(byteTxDuration.isGreaterThan(Duration.ZERO));

        this.writer = null;
    }
    
    public REDQDisc(SimNode ownNode, Parameters pars) {
        this(ownNode, pars, 0);
    }
    
    public REDQDisc(SimNode ownNode, Parameters pars, int size) {
        super(ownNode, size);

        // Size 0 means the capacity comes from "MaxSizeInUnits". The threshold defaults below
        // derive from it, so this must come first. For example, 100 units gives minTh 25 and maxTh
        // 75.
        if (size == 0)
            this.maxSizeInUnits = pars.get(simNode, "MaxSizeInUnits").asInteger();

        this.minThreshold = pars.getOrUseDefault(simNode, "MinThreshold", Integer.toString(maxSizeInUnits / 4)).asInteger();
        this.maxThreshold = pars.getOrUseDefault(simNode, "MaxThreshold", Integer.toString(3*maxSizeInUnits / 4)).asInteger();
        this.maxMarkingProb = pars.getOrUseDefault(simNode, "MaxMarkingProb", Double.toString(0.1)).asDouble();
        this.weight = pars.getOrUseDefault(simNode, "QueueWeight", Double.toString(0.002)).asDouble();

        if (pars.getOrUseDefault(simNode, "Tracing", Boolean.toString(false)).asBoolean()) {
            this.setLineWriter(new LineWriter(pars.getOrUseDefault(simNode, "TraceFile", simNode.getFullName()).asString(), ";", false));
        }
        
        // ByteTransmitDuration is optional; if it is missing, it is derived from observed departures.
        try {
            // Given in seconds per byte.
            this.byteTransmitDuration = Duration.fromSeconds(pars.get(simNode, "ByteTransmitDuration").asDouble());
        }
        catch (ParameterException e) {
            this.byteTransmitDuration = null;
        }
        // The field is final, so each branch assigns it exactly once.
        if (this.byteTransmitDuration == null)
            this.deriveTransmissionDuration = true;
        else
            deriveTransmissionDuration = false;
    }

    public static REDQDisc createInstance(SimNode ownNode, Parameters pars) {
        return new REDQDisc(ownNode, pars);
    }
    
    public static REDQDisc createInstance(SimNode ownNode, Parameters pars, Integer size) {
        return new REDQDisc(ownNode, pars, size);
    }
    
    @Override
    protected QueuingDiscipline.QueueEntry pop() {
        // The entry is removed first, so the derivation sees the queue size after this departure.
        QueuingDiscipline.QueueEntry ret = super.pop();
        packetsTransmitted++;
        deriveByteTransmissionDuration(ret);
        return ret;
    }

    /**
     * Derives seconds per byte once, from the gap between two departures divided by the size of
     * the first. For example, a 1500-byte packet followed by a departure 120 µs later gives 80 ns
     * per byte. The flag prevents any later change.
     */
    protected void deriveByteTransmissionDuration(QueuingDiscipline.QueueEntry ret) {
        if (deriveTransmissionDuration && !transmissionDurationDerived) {
            // If packets remain after this pop, the next departure follows back to back. Its gap
            // is then exactly the transmission time of this packet.
            if (queue.size() >= 1 && lastPacketSent == null) {
                lastPacketSent = Calendar.getInstance().getSystemTime();
                lastPacketSize = ret.getMessage().getLength();
                hadTwoPacketsInQ = true;
            } else if (hadTwoPacketsInQ) {
                Duration transmissionDuration = new Duration(lastPacketSent, Calendar.getInstance().getSystemTime());
                assert(transmissionDuration.isGreaterThan(Duration.ZERO));
                this.byteTransmitDuration = transmissionDuration.multiplyBy(1.0 / lastPacketSize);
                lastPacketSent = null;
                lastPacketSize = Long.MIN_VALUE;
                hadTwoPacketsInQ = false;
                transmissionDurationDerived = true;
            }
            // Fallback, when the first branch did not just record this departure: record it and
            // measure against the next one. An arrival logged at the same time suppresses the
            // measurement.
            if (!transmissionDurationDerived && !hadTwoPacketsInQ) {
                if (lastPacketSent != null && lastPacketReceived != Calendar.getInstance().getSystemTime()) {
                    Duration transmissionDuration = new Duration(lastPacketSent, Calendar.getInstance().getSystemTime());
                    assert(transmissionDuration.isGreaterThan(Duration.ZERO));
                    this.byteTransmitDuration = transmissionDuration.multiplyBy(1.0 / lastPacketSize);
                    lastPacketSent = null;
                    lastPacketSize = Long.MIN_VALUE;
                    this.transmissionDurationDerived = true;
                } else {
                    lastPacketSent = Calendar.getInstance().getSystemTime();
                    lastPacketSize = ret.getMessage().getLength();
                }
            }
        }
    }
    
    /** 
     * Returns whether the given message would be stored here.
     * A message that the bounded queue would accept may still be dropped (or marked) according to the current marking probability.
     *
     * @return true, if the message would be stored, false if it is dropped
     */
    @Override
    public boolean wouldStore(Message msg) {
        // A message the bounded queue rejects counts as a drop without consulting RED. It also
        // leaves count unchanged.
        boolean wouldStore = super.wouldStore(msg);
        packetsArrived++;
        // Must run before q_time is reset, so the idle decay covers the time since the previous
        // arrival.
        updateAverageQueueLength();
        q_time = Calendar.getInstance().getSystemTime();
        if (wouldStore) {
            double finalMarkingProb;
            updateMarkingProb();
            // At p_b 0 or 1, the probability is used as is and count does not advance.
            if (curMarkingProb > 0 && curMarkingProb < 1) {
                count++;
                // p_a grows with count. For example, p_b 0.02 and count 10 give 0.02 / 0.8 =
                // 0.025. At count 50 the denominator reaches 0, so p_a is clamped to 1.
                if (count * curMarkingProb < 1)
                    finalMarkingProb = curMarkingProb / (1 - count * curMarkingProb);
                else {
                    finalMarkingProb = 1;
                    lossProbability.addResultTag("warning", "Weird parameters for REDQueue used, FinalMarkingProbability bigger than 1");
                }
            } else
                finalMarkingProb = curMarkingProb;
            
            double rnd = RandomNumberGenerator.getSystemRNG().next();
            // A marked message stays stored. Only a drop makes this false.
            if (rnd < finalMarkingProb)
                wouldStore = !markOrDrop(msg);
        }
        else
            packetsDropped++;
        // Only a rejected message writes its length as dropped bytes.
        if (writer != null) {
            if (!wouldStore)
                writer.write(getStatusString(msg.getLength()));
            else
                writer.write(getStatusString(0));
        }
        lastPacketReceived = Calendar.getInstance().getSystemTime();
        return wouldStore;
    }
    
    /**
     * While packets are queued, this applies avg = (1 - w) avg + w q. While the queue is empty, it
     * decays avg as if m small packets had been sent since the last arrival. For example, at 80 ns
     * per byte a small packet takes 6.4 µs, so 640 µs idle gives m = 100. With w 0.002, avg
     * shrinks by 0.998^100 ≈ 0.82.
     */
    protected void updateAverageQueueLength() {
        if (getCurrentNumberOfUnits() > 0)
            this.averageQueueLength = (1 - weight) * averageQueueLength + weight * getCurrentNumberOfUnits();
        else {
            if (this.byteTransmitDuration != null) {
                Duration smallPacketDuration = this.byteTransmitDuration.multiplyBy(ASSUMEDSMALLPACKETSIZE);
                double m = new Duration(q_time, Calendar.getInstance().getSystemTime()).ratio(smallPacketDuration);
                // A weight of 1 or more keeps no memory, so the average becomes the current
                // length, 0.
                if (weight < 1)
                    this.averageQueueLength = Math.pow((1 - weight), m) * averageQueueLength;
                else
                    this.averageQueueLength = getCurrentNumberOfUnits();
            }
            else
                this.averageQueueLength = 0;
        }
    }

    /**
     * This updates the current combined marking-drop probability according to the current $avgLength$ as described in "Random Early Detection".
     * 
     * @return curMarkingProbability after updating it. These values are always marking- and dropping probability unified. It is up to caller to decide which treatment to treat.
     */
    public double updateMarkingProb() {
        // For example, minTh 25, maxTh 75, maxP 0.1 and avg 50 give p_b 0.05.
        if (averageQueueLength <= minThreshold) {
            curMarkingProb = 0; count = 0;
        }
        else if (averageQueueLength <= maxThreshold)
            curMarkingProb = maxMarkingProb * (averageQueueLength - minThreshold) / (maxThreshold - minThreshold);
        else if (averageQueueLength > maxThreshold)
            curMarkingProb = 1;

        return curMarkingProb;
    }
    
    /** 
     * @return method should return true, if message was dropped, false if message was marked (or even nothing).
     */
    private boolean markOrDrop(Message msg) {
        // Every mark or drop restarts the spacing between marked packets.
        count = 0;

        if (isMarkable(msg)) {
            markCurrentMessage(msg);
            packetsMarked++;
            return false;
        } else {
            packetsDropped++;
            return true;
        }
    }
    
    /** The two following methods can be overridden by an analog queuing-discipline, that operates one level above and can consider IPPackets */
    protected boolean isMarkable(Message msg) {
        return false;
    }

    protected void markCurrentMessage(Message msg) {
        // Implementation must first consider if is markable.
    };
        
    // Marked and dropped packets are counted individually.
    protected String getStatusString(long droppedBytes) {
        // Fields follow getHeader in order, apart from the leading time column.
        return getCurrentNumberOfUnits() + ";" + averageQueueLength + ";" + droppedBytes + ";" + packetsArrived + ";" + packetsDropped + ";" + packetsMarked + ";" + packetsTransmitted + ";" + curMarkingProb;
    }

    @Override
    public String getStatus() {
        return getStatusString(0);
    }

    @Override
    public String getHeader() {
        return "# time;queueFill;avgQueueFill;droppedPacketInBytes;packetsArrived;packetsDropped;packetsMarked;packetsTransmitted;curMarkingProb" +
            "    (size=" + this.maxSizeInUnits + ", minTh=" + this.minThreshold + ", maxTh=" + this.maxThreshold + ", maxMarkingProb=" + this.maxMarkingProb + ", queueWeight=" + this.weight + ")";
    }

    @Override
    public String getStatus(String keyword) {
        // An unknown keyword returns null.
        if (keyword.equals("length"))
            return getCurrentNumberOfUnits() + "";
        else if (keyword.equals("avgLength"))
            return averageQueueLength + "";
        else if (keyword.equals("packetsArrived"))
            return packetsArrived + "";
        else if (keyword.equals("packetsDropped"))
            return packetsDropped + "";
        else if (keyword.equals("packetsMarked"))
            return packetsMarked + "";
        else if (keyword.equals("packetsTransmitted"))
            return packetsTransmitted + "";
        else if (keyword.equals("curMarkingProb"))
            return curMarkingProb + "";
        else
            return null;
    }

    @Override
    public final void setLineWriter(LineWriter lineWriter) {
        this.writer = lineWriter;
        // This is called from a constructor. Being final keeps subclass overrides from running on
        // a partly built object. A null writer throws here.
        writer.writeHeader("# " + this.getClass().toString());
        writer.writeHeader(getHeader());
    }
    
    public double getCurrentMarkingProb() {
        // Checked only with assertions enabled.
        assert(curMarkingProb >= 0 && curMarkingProb <= 1);
        return curMarkingProb;
    }

}
