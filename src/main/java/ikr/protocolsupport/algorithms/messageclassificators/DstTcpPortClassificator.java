/*
 * Routes messages to consumers by the destination port in their TCP header. Each lookup, insertion
 * and removal parses the message through getDstTcpPort and keys one insertion-ordered map by the
 * result.
 */
package ikr.protocolsupport.algorithms.messageclassificators;

import ikr.protocolsupport.exceptions.PacketParsingException;
import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.TCPMessage;
import ikr.simlib.algorithms.MessageClassificator;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DstTcpPortClassificator<Consumer> implements MessageClassificator<Integer, Consumer>{

	private LinkedHashMap<Integer, Consumer> consumers;
	
	public DstTcpPortClassificator(SimNode ownNode, Parameters pars){
		this.consumers = new LinkedHashMap<Integer, Consumer>();
	}
	
	@SuppressWarnings("rawtypes")
	public static DstTcpPortClassificator createInstance(SimNode ownNode, Parameters pars){
		return new DstTcpPortClassificator(ownNode, pars);
	}

	@Override
	public Consumer getConsumer(Message msg) {
		int port = this.getDstTcpPort(msg);
		if(this.consumers.containsKey(port)) return this.consumers.get(port);
		else return null;
	}

	public void removeConsumer(Message msg) {
		this.consumers.remove(this.getDstTcpPort(msg));
	}

	@Override
	public void insertConsumer(Message msg, Consumer c) {
		this.consumers.put(this.getDstTcpPort(msg), c);
	}
	
	private int getDstTcpPort(Message msg){
		try {
			TCPMessage tcp = new TCPMessage((DataMessage) msg);
			return tcp.getDestPortNum();
		} catch (PacketParsingException e) {
			// Integer.MIN_VALUE lies outside the 0 to 65535 range of TCP ports, so every
			// unparsable message shares this one key and it never collides with a real port.
			return Integer.MIN_VALUE;
		}
	}

	@Override
	public Collection<Consumer> getConsumers() {
		// Returns a live view of the map, so later inserts and removals show up in it.
		return this.consumers.values();
	}

	@Override
	public Set<Map.Entry<Integer, Consumer>> getEntrySet() {
		return this.consumers.entrySet();
	}

}
