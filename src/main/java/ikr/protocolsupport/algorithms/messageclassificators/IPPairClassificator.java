/*
 * Routes messages to consumers by the unordered pair of IP addresses in their header, so both
 * directions between two hosts reach the same consumer. getIPPair turns each message into an
 * IPPair, and that pair keys one insertion-ordered map.
 */
package ikr.protocolsupport.algorithms.messageclassificators;

import ikr.protocolsupport.exceptions.PacketParsingException;
import ikr.simlib.algorithms.MessageClassificator;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IPPairClassificator<Consumer> implements MessageClassificator<IPPair, Consumer>{
	private LinkedHashMap<IPPair, Consumer> consumers;
	/**
	 * Null, so every message whose IP header cannot be parsed is stored and looked up under the
	 * null key, which LinkedHashMap accepts.
	 */
	private IPPair undefinedIPPair;

	public IPPairClassificator(SimNode ownNode, Parameters pars){
		this.consumers = new LinkedHashMap<IPPair, Consumer>();
		this.undefinedIPPair = null;
	}	
	
	@SuppressWarnings("rawtypes")
	public static IPPairClassificator createInstance(SimNode ownNode, Parameters pars){
		return new IPPairClassificator(ownNode, pars);
	}
	
	@Override
	public Consumer getConsumer(Message msg) {
		// The key comes from getIPPair, as for insert and remove, so lookups match insertions.
		IPPair ipp = this.getIPPair(msg);
		// Returns null both when no consumer is registered and when one was registered as null.
		if(this.consumers.containsKey(ipp)) return this.consumers.get(ipp);
		return null;
	}

	public void removeConsumer(Message msg) {
		this.consumers.remove(this.getIPPair(msg));
	}

	@Override
	public void insertConsumer(Message msg, Consumer c) {
		this.consumers.put(this.getIPPair(msg), c);
	}
	
	private IPPair getIPPair(Message msg){
		try {
			return new IPPair(msg);
		} catch (PacketParsingException e) {
			return this.undefinedIPPair;
		}
	}

	@Override
	public Collection<Consumer> getConsumers() {
		return this.consumers.values();
	}

	@Override
	public Set<Map.Entry<IPPair, Consumer>> getEntrySet() {
		return this.consumers.entrySet();
	}

	@Override
	public String toString(){
		StringBuilder ret = new StringBuilder();
		for(Map.Entry<IPPair, Consumer> cons : this.consumers.entrySet()){
			IPPair ipp = cons.getKey();
			ret.append("[");
			ret.append(ipp.host1.getHostAddress());
			ret.append(";");
			ret.append(ipp.host2.getHostAddress());
			ret.append("]:");
			ret.append(cons.getValue().toString());
			ret.append(" ");
		}
		return ret.toString();
	}

}
