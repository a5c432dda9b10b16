/*
 * Variant of Link whose queue is always a NoDropBoundedFIFOQDisc, or the type named by the
 * QueuingDiscipline parameter, which must be one, sized by the queueSize field. It reuses Link's
 * constructors, which call the overriding setQueue during construction; the two constructors
 * taking a pre-built QueuingEntity let Link finish wiring and then always throw.
 */
package ikr.protocolsupport.entities;

import ikr.simlib.algorithms.queuingDisciplines.NoDropBoundedFIFOQDisc;
import ikr.simlib.distributions.continuous.ConstantDistribution;
import ikr.simlib.entities.phases.InfiniteServer;
import ikr.simlib.entities.phases.Phase;
import ikr.simlib.entities.queues.QueuingEntity;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

/**
 * This Entity extends a Link and is specialized for using a NoDropBoundedFIFO-QDisc
 * for queueing outgoing messages.
 * Queueing at this link is done by NoDropBoundedFIFOQDisc with a configured QueueSize in
 * bytes. Pre-configured QueuingEntities are not supported.
 */
public class NoDropLink extends Link {
    /**
     * Bytes counted per message when the discipline limits only the number of messages.
     */
    public static final int AssumedMTU = 1500 + 14;

    public NoDropLink(
            SimNode ownNode,
            int queueSizeBytes,
			double linkBandwidthInMBit,
			double propagationDelayInS)
	{
		super(ownNode,queueSizeBytes,linkBandwidthInMBit,propagationDelayInS);
	}
	
	public NoDropLink(
            SimNode ownNode,
            int queueSizeBytes,
			double linkBandwidthInMBit,
			ConstantDistribution propagationDelayInS)
	{
		super(ownNode,queueSizeBytes,linkBandwidthInMBit, propagationDelayInS);
	}
	
	public NoDropLink(
            SimNode ownNode,
			Parameters pars,
            int queueSizeBytes,
			double linkBandwidthInMBit,
			double propagationDelayInS)
	{
		super(ownNode, pars, queueSizeBytes, linkBandwidthInMBit,propagationDelayInS);
	}
	
	public NoDropLink(
            SimNode ownNode,
			Parameters pars,
            int queueSizeBytes,
			double linkBandwidthInMBit,
			ConstantDistribution propagationDelayInS)
	{
		super(ownNode, pars, queueSizeBytes, linkBandwidthInMBit, propagationDelayInS);
	}
	
	public NoDropLink(SimNode ownNode, Parameters pars) {
        super(ownNode, pars);
	}
	
	public NoDropLink(SimNode ownNode,
				QueuingEntity qe,
				Phase bandwidthPhase,
				InfiniteServer latency)
	{
		super(ownNode, qe, bandwidthPhase, latency);
        // Link's constructor has already built and connected the stages before this throw.
        throw new SimulationException(getClass().getName() + " is not intended to be used with pre-configured QueuingEntities. Use Link instead.");
	}
	
	public NoDropLink(SimNode ownNode,
				QueuingEntity qe,
				double linkBandwidthInMBits,
				Double propagationDelayInS)
	{
		super(ownNode, qe, linkBandwidthInMBits, propagationDelayInS);
        throw new SimulationException(getClass().getName() + " is not intended to be used with pre-configured QueuingEntities. Use Link instead.");
	}

	public static NoDropLink createInstance(SimNode ownNode, Parameters pars) {
		return new NoDropLink(ownNode, pars);
	}
	
	@Override
	protected void setQueue(Parameters pars, int requestedQueueSize) {
		// Ignores Queue parameters and uses requestedQueueSize only in the assertion; the
		// discipline is sized with queueSize as the Link constructor left it before this call.
		queue = new QueuingEntity(simNode.createChildNode("QueuingEntity"));
		NoDropBoundedFIFOQDisc qdisc = pars.getOrUseDefault(
                    queue.getNode(),
                    "QueuingDiscipline",
                    "ikr.simlib.algorithms.queuingDisciplines.NoDropBoundedFIFOQDisc")
					.asInstance(NoDropBoundedFIFOQDisc.class, queue.getNode().createChildNode("QueuingDiscipline"), pars, queueSize);

        queue.setQDisc(qdisc);
        queueSize = queue.getQDisc().getMaxSizeInUnits();
        // E.g. a limit of 100 messages yields 100 * 1514 = 151400 bytes.
        if (queueSize < 1){
            // no byte limit: estimate the size from the message limit
            queueSize =  qdisc.getMaxNumberOfMessages() * AssumedMTU;
        }

        // Evaluated only when the JVM runs with assertions enabled.
        assert queueSize >= requestedQueueSize; // the available resource > requested one is acceptable, but not vice versa!
	}
}
