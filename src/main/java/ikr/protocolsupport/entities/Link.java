/*
 * Models a one-way channel as a chain of three stages: a queuing entity that buffers arriving
 * messages, a unit phase whose per-byte service duration comes from the bandwidth, and an infinite
 * server that adds the propagation delay. Each constructor fills in bandwidth, delay and queue
 * size, builds the stages and calls connect last, which wires them in that order and exposes the
 * queue's input and the latency stage's output as the link's own ports. setQueue picks the queuing
 * discipline from parameters and may derive a byte limit from bandwidth and delay.
 */
package ikr.protocolsupport.entities;

import ikr.simlib.algorithms.queuingDisciplines.BoundedQDisc;
import ikr.simlib.algorithms.queuingDisciplines.QueuingDiscipline;
import ikr.simlib.distributions.Distribution;
import ikr.simlib.distributions.continuous.ConstantDistribution;
import ikr.simlib.distributions.continuous.ContinuousDistribution;
import ikr.simlib.entities.Entity;
import ikr.simlib.entities.phases.DInfiniteServer;
import ikr.simlib.entities.phases.InfiniteServer;
import ikr.simlib.entities.phases.Phase;
import ikr.simlib.entities.phases.StochasticInfiniteServer;
import ikr.simlib.entities.phases.UnitPhase;
import ikr.simlib.entities.queues.QueuingEntity;
import ikr.simlib.events.time.Duration;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.ParameterException;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.parameters.reflection.ReflectionConstructable2;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.OutputPort;

import java.util.logging.Logger;

/**
 * This class describes a unidirectional communication channel.
 */
public class Link extends Entity implements ReflectionConstructable2<SimNode, Parameters> {
    private static final Logger LOG = Logger.getLogger(Parameters.class.getName());
	protected QueuingEntity queue;
	protected Phase capacityPhase;
	protected InfiniteServer latencyPhase;

	/**
	 * Sentinels meaning "not set": Integer.MIN_VALUE for the queue size in bytes, NaN for delay in
	 * seconds and bandwidth in Mbit/s; the matching getters throw while a field still holds its
	 * sentinel.
	 */
	protected int queueSize = Integer.MIN_VALUE;
	protected double delayInSeconds = Double.NaN;
	protected double bandwidthInMBits = Double.NaN;

	public Link(
            SimNode ownNode,
            int queueSizeBytes,
			double linkBandwidthInMBits,
			double propagationDelayInS)
	{
		// Delegates with a new Parameters object; when it holds no Queue or QueuingDiscipline
		// entries, setQueue falls back to a BoundedFIFOQDisc limited to queueSizeBytes.
		this(ownNode, new Parameters(), queueSizeBytes, linkBandwidthInMBits, new ConstantDistribution(propagationDelayInS));
	}
	
	public Link(
            SimNode ownNode,
            int queueSizeBytes,
			double linkBandwidthInMBits,
			ConstantDistribution propagationDelayInSeconds)
	{
		this(ownNode, new Parameters(), queueSizeBytes, linkBandwidthInMBits, propagationDelayInSeconds);
	}
	

	public Link(
            SimNode ownNode,
			Parameters pars,
            int queueSizeBytes,
			double linkBandwidthInMBits,
			double propagationDelayInS)
	{
		this(ownNode, pars, queueSizeBytes, linkBandwidthInMBits, new ConstantDistribution(propagationDelayInS));
	}
	
	public Link(
            SimNode ownNode,
			Parameters pars,
            int queueSizeBytes,
			double linkBandwidthInMBits,
			ConstantDistribution propagationDelayInSeconds)
	{
		super(ownNode);
		// Bandwidth must be stored before the capacity phase is built, since
		// calculateTranmissionDuration reads it; a nonzero queueSizeBytes must equal the created
		// discipline's limit, or setQueue throws.
		bandwidthInMBits = linkBandwidthInMBits;
		// The fixed delay is set before setQueue, which derives a requested size of 0 from it.
		delayInSeconds = propagationDelayInSeconds.next();
        queueSize = queueSizeBytes;
		setQueue(pars,queueSize);
		capacityPhase = new UnitPhase(calculateTranmissionDuration(), simNode.createChildNode("CapacityPhase"));
		// The same distribution supplies both the single value kept in delayInSeconds and the
		// latency stage's delays.
		latencyPhase = new StochasticInfiniteServer(propagationDelayInSeconds, simNode.createChildNode("LatencyPhase"));
		connect();
	}
	
	public Link(SimNode ownNode, Parameters pars) {
		super(ownNode);
        // The delay is read even when LatencyPhaseDist is configured; it then only feeds the
        // getter and the derived queue size, while the latency stage draws from the distribution.
        delayInSeconds = pars.get(simNode, "PropagationDelayInSeconds").asDouble();
        if (pars.hasParameter(simNode, "LatencyPhaseDist")) {
            SimNode latencyPhaseSN = simNode.createChildNode("LatencyPhaseDist");
            ContinuousDistribution dist = pars.get(simNode, "LatencyPhaseDist").asInstance(ContinuousDistribution.class, latencyPhaseSN, pars, Distribution.getDefaultRNG());
            latencyPhase = new StochasticInfiniteServer(dist, latencyPhaseSN);
        } else {
            Duration propagationDelay = Duration.fromSeconds(delayInSeconds);
            latencyPhase = new DInfiniteServer(propagationDelay, simNode.createChildNode("LatencyPhase"));
        }
		// Bandwidth and delay must both be known before setQueue(pars, 0) derives the byte limit
		// from them.
		bandwidthInMBits = pars.get(simNode, "TransmissionRateInMBitS").asDouble();
		capacityPhase = new UnitPhase(calculateTranmissionDuration(), simNode.createChildNode("CapacityPhase"));
		setQueue(pars, 0); // 0 selects the queue size derived from delay and bandwidth unless QueueSize is configured
		connect();
	}
	
	public Link(SimNode ownNode,
				QueuingEntity qe,
				Phase bandwidthPhase,
				InfiniteServer latency)
	{
		super(ownNode);
		queue = qe;
        // Bandwidth and delay stay NaN here, so their getters throw for links built this way.
        queueSize = queue.getQDisc().getMaxSizeInUnits();
		capacityPhase = bandwidthPhase;
		latencyPhase = latency;
		connect();
	}
	
	public Link(SimNode ownNode,
				QueuingEntity qe,
				double linkBandwidthInMBits,
				Double propagationDelayInS)
	{
		super(ownNode);
        queue = qe;
        queueSize = queue.getQDisc().getMaxSizeInUnits();
		bandwidthInMBits = linkBandwidthInMBits;
		delayInSeconds = propagationDelayInS;
		Duration propagationDelay = Duration.fromSeconds(propagationDelayInS);
		capacityPhase = new UnitPhase(calculateTranmissionDuration(), simNode.createChildNode("CapacityPhase"));
		latencyPhase = new DInfiniteServer(propagationDelay, simNode.createChildNode("LatencyPhase"));
		connect();
	}

	public static Link createInstance(SimNode ownNode, Parameters pars) {
		return new Link(ownNode, pars);
	}
	
	
	/**
	 * For a request of 0 the size is twice the bandwidth-delay product, e.g. 10 ms at 100 Mbit/s
	 * gives 2 * 0.01 * 100e6 / 8 = 250000 bytes, or 0.1 s worth of data when the delay is 0, e.g.
	 * 1250000 bytes at 100 Mbit/s; a QueueSize parameter overrides either.
	 */
	protected void setQueue(Parameters pars, int requestedQueueSize){
		if (requestedQueueSize == 0){ // with 0, the queue size is derived from delay and bandwidth unless QueueSize is configured.
            if (delayInSeconds != 0)  // the QueueSize is supposed to be the amount of Bytes which can be queued up in the QDisc.
                queueSize = (int) (2 * delayInSeconds * bandwidthInMBits * 1E06 / 8);
            else
                queueSize = (int) (0.1  * bandwidthInMBits * 1E06 / 8);
            queueSize = pars.getOrUseDefault(simNode, "QueueSize", Integer.toString(queueSize)).asInteger();
		}

		SimNode entityNode = simNode.createChildNode("QueuingEntity");

		// Checked in order: a complete Queue entity, an explicit QueuingDiscipline under the
		// QueuingEntity child node, or a default BoundedFIFOQDisc; defining both of the first two
		// is rejected.
		if (pars.hasParameter(simNode, "Queue")) {
			if (pars.hasParameter(entityNode, "QueuingDiscipline")) {
				throw new ParameterException("Ambigious parameters. For " +
						simNode.getFullName() + " Queue and QueuingEntity.QueuingDiscipline are defined, only one possible.");
			}
			queue = pars
					.get(simNode, "Queue")
					.asInstance(QueuingEntity.class, simNode.createChildNode("Queue"), pars);
            queueSize = queue.getQDisc().getMaxSizeInUnits();

        } else if (pars.hasParameter(entityNode, "QueuingDiscipline")) {
            queue = new QueuingEntity(entityNode);
            QueuingDiscipline qdisc;
            // A positive size requires a bounded discipline built with that size; otherwise a
            // plain QueuingDiscipline is built without a size argument.
            if (queueSize > 0) {
                try {
                    qdisc = pars.getOrUseDefault(
                            queue.getNode(),
                            "QueuingDiscipline",
                            "ikr.simlib.algorithms.queuingDisciplines.BoundedFIFOQDisc")
                            .asInstance(BoundedQDisc.class, queue.getNode().createChildNode("QueuingDiscipline"), pars, queueSize);
                } catch (ParameterException e) {
                    System.err.println("\n\n" + simNode.getFullName() + ": Could not instantiate QueuingDiscipline. If a QDisc that is not derived from BoundedFIFO shall be instantiated, please also define a QueueSize parameter <=0 for this _link_!");
                    System.err.println("    e.g. \"" + simNode.getFullName() + ".QueueSize = -1\"\n");
                    System.err.println("    Please also be aware, that this queuesize is used to calculate the needed Buffer for QEMU stacks.");
                    System.err.println("    In this case you need to define the parameters systemMemory and bdpPerFlowInByte for TCPMuxxerHosts.");
                    System.err.println();
                    System.err.println("...throwing original execption... ");
                    throw e;
                }
            }else{
                 qdisc = pars.getOrUseDefault(
                        queue.getNode(),
                        "QueuingDiscipline",
                        "ikr.simlib.algorithms.queuingDisciplines.QueuingDiscipline")
                        .asInstance(QueuingDiscipline.class, queue.getNode().createChildNode("QueuingDiscipline"), pars);
            }

            queue.setQDisc(qdisc);
            // Re-reading the limit keeps queueSize equal to whatever the chosen discipline
            // reports.
            queueSize = queue.getQDisc().getMaxSizeInUnits();
        } else {
			queue = new QueuingEntity(entityNode);	
			queue.setQDisc(pars
					.getOrUseDefault(
							queue.getNode(),
							"QueuingDiscipline",
							"ikr.simlib.algorithms.queuingDisciplines.BoundedFIFOQDisc")
					.asInstance(
							BoundedQDisc.class,
							queue.getNode().createChildNode("QueuingDiscipline"),
							pars,
							queueSize));
		}


        // Only explicit requests are checked, e.g. requesting 50000 bytes while a configured Queue
        // entity reports 30000 throws.
        if (requestedQueueSize != 0){
            if (queue.getQDisc().getMaxSizeInUnits() != requestedQueueSize){
                throw new SimulationException(simNode.getFullName() + " Called setQueue with specific QSize (" + requestedQueueSize + ") but the created QueuingDiscipline has different QSize ( " + queue.getQDisc().getMaxSizeInUnits() + "). " );
            }
        }
	}
	
	/**
	 * Needs all three stages assigned, which is why every constructor calls it last.
	 */
	private void connect() {
		queue.connect("output", capacityPhase, "input");
		capacityPhase.connect("output", latencyPhase, "input");
		aliasPort(queue, "input", "input");
		aliasPort(latencyPhase, "output", "output");
	}
	
	public InputPort getInput() {
		return (InputPort) getPortByName("input");
	}

	public OutputPort getOutput() {
		return (OutputPort) getPortByName("output");
	}
	
	/**
	 * Returns the queue size in bytes.
	 */
    public int getQSize() {
        if (queueSize == Integer.MIN_VALUE) {
            throw new SimulationException("The link " + simNode.getFullName() + " does not have a queueSize set. This shouldn't happen.");
        }
		return queueSize;
	}
	
	public double getBandwidthInMBits() {
		if (Double.isNaN(bandwidthInMBits)) {
			throw new ParameterException("The link " + simNode.getFullName() + " was configured without a fixed bandwidth.");
		}
		return bandwidthInMBits;
	}

	public Duration getDelayInSeconds() {
        if (Double.isNaN(delayInSeconds)) {
            throw new ParameterException("The link " + simNode.getFullName() + " was configured without a fixed delay.");
        }
		return Duration.fromSeconds(delayInSeconds);
	}
	
	/**
	 * Calculates the transmission Duration based on the configured data rate.
	 * Additionally it checks whether rounding errors occur and logs a warning in this case.
	 */
	private Duration calculateTranmissionDuration(){
		// Per-byte time is 8 bits over the rate in bit/s, e.g. 100 Mbit/s gives 8e-8 s, i.e. 80
		// ns.
		Duration transmissionDurationPerByte = Duration.fromSeconds(8 / (bandwidthInMBits*1E06));
		double rounded = transmissionDurationPerByte.toNanoSeconds();
		// Computes the same time directly in nanoseconds (8 / 100 * 1000 = 80); both values are
		// scaled by 1E06 and rounded, so only differences of a millionth of a nanosecond or more
		// between the stored Duration and the exact value trigger the warning.
		double plain = 8 / bandwidthInMBits * 1000;
		rounded = Math.round(rounded * 1E06);
		plain = Math.round(plain * 1E06);
		if (rounded != plain){ 
			// The effective rate is 8 bits times the number of per-byte durations that fit into
			// one second.
			LOG.warning("Be aware! With the configured bandwidth of " + bandwidthInMBits + 
							" Mbit/s, transmissiondurations are rounded so the effective bandwidth is "
							+Duration.fromSeconds(1).ratio(transmissionDurationPerByte)*8
							+ "Bits/s. Consider choosing another bandwidth!");
		}
		return transmissionDurationPerByte;
	}
}
