/*
 * Routes messages to consumers by the source port in their TCP header. getSrcTcpPort supplies the
 * key for every lookup, insertion and removal in one insertion-ordered map.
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

public class SrcTcpPortClassificator<Consumer> implements MessageClassificator<Integer, Consumer>{

	private LinkedHashMap<Integer, Consumer> consumers;
	
	public SrcTcpPortClassificator(SimNode ownNode, Parameters pars){
		this.consumers = new LinkedHashMap<Integer, Consumer>();
	}
	
	public static SrcTcpPortClassificator createInstance(SimNode ownNode, Parameters pars){
		return new SrcTcpPortClassificator(ownNode, pars);
	}

	@Override
	public Consumer getConsumer(Message msg) {
		int port = this.getSrcTcpPort(msg);
		// The int port is boxed to an Integer, so key matching uses Integer.equals rather than
		// reference identity.
		if(this.consumers.containsKey(port)) return this.consumers.get(port);
		else return null;
	}

	public void removeConsumer(Message msg) {
		this.consumers.remove(this.getSrcTcpPort(msg));
	}

	@Override
	public void insertConsumer(Message msg, Consumer c) {
		this.consumers.put(this.getSrcTcpPort(msg), c);
	}
	
	private int getSrcTcpPort(Message msg){
		try {
			// A message that is not a DataMessage throws an uncaught ClassCastException here.
			TCPMessage tcp = new TCPMessage((DataMessage) msg);
			return tcp.getSourcePortNum();
		} catch (PacketParsingException e) {
			// Every unparsable message shares this key, which lies outside the 0 to 65535 TCP port
			// range and so cannot clash with a real port.
			return Integer.MIN_VALUE;
		}
	}

	@Override
	public Collection<Consumer> getConsumers() {
		return this.consumers.values();
	}

	@Override
	public Set<Map.Entry<Integer, Consumer>> getEntrySet() {
		return this.consumers.entrySet();
	}

}
