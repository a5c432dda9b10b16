package ikr.protocolsupport.algorithms.queuingDisciplines;

import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.IPPacket;
import ikr.simlib.events.time.Duration;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

/**
 * An implementation of the REDQueue, that considers if packets are ECN-capable, in which case it marks them using the ECN-bit
 * 
 * <h1>Packet Marking</h1>
 * If a packet is to be marked, but isn't mark-able, it is dropped...
 * Considers Explicit-Congestion-Notification, so it sets the CE-bit if possible IF the packet would be dropped. Otherwise, it drops the packet.
 *
 * @see REDQDisc
 */
public class RedIpQDisc extends REDQDisc {

    public RedIpQDisc(
        int size,
        double wq,
        int minTh,
        int maxTh,
        double maxProb,
        Duration byteTxDuration,
        SimNode ownNode
    ) {
        super(size, wq, minTh, maxTh, maxProb, byteTxDuration, ownNode);
    }
    
    public RedIpQDisc(SimNode ownNode, Parameters pars) {
        super(ownNode, pars);
    }
    
    public RedIpQDisc(SimNode ownNode, Parameters pars, int size) {
        super(ownNode, pars, size);
    }

    public static RedIpQDisc createInstance(SimNode ownNode, Parameters pars) {
        return new RedIpQDisc(ownNode, pars);
    }
    
    public static RedIpQDisc createInstance(SimNode ownNode, Parameters pars, Integer size) {
        return new RedIpQDisc(ownNode, pars, size);
    }

    @Override
    protected boolean isMarkable(Message msg) {
        // The message must be a DataMessage, or the cast throws ClassCastException. Only
        // ECN-capable (ECT) packets are markable. Others are dropped by markOrDrop.
        IPPacket dtgrm = new IPPacket((DataMessage)msg);
        assert(dtgrm.isIPv4() || dtgrm.isIPv6());
        if (dtgrm.isECT()) {
            return true;
        }
        return false;
    }
    
    @Override
    protected void markCurrentMessage(Message msg) {
        IPPacket dtgrm = new IPPacket((DataMessage)msg);
        assert(dtgrm.isIPv4() || dtgrm.isIPv6());
        // Sets the CE codepoint. markOrDrop calls this only after isMarkable returned true, so the
        // cast succeeded once already.
        dtgrm.markCE();
    }
}
