/*
 * Routes messages to consumers by the destination IP address in their IP header. insertConsumer,
 * getConsumer and removeConsumer each parse the message through getDstIp and use the result as the
 * key of one shared, insertion-ordered map.
 */
package ikr.protocolsupport.algorithms.messageclassificators;

import ikr.protocolsupport.exceptions.PacketParsingException;
import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.IPPacket;
import ikr.simlib.algorithms.MessageClassificator;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DstIPClassificator<Consumer> implements MessageClassificator<InetAddress, Consumer>{
	
	private LinkedHashMap<InetAddress, Consumer> consumers;
	/**
	 * Key shared by every message whose IP header cannot be parsed, so all such messages map to
	 * one consumer.
	 */
	private InetAddress undefinedIP;
	
	public DstIPClassificator(SimNode ownNode, Parameters pars){
		this.consumers = new LinkedHashMap<InetAddress, Consumer>();
		try {
			this.undefinedIP = InetAddress.getByName("0.0.0.0");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static DstIPClassificator createInstance(SimNode ownNode, Parameters pars){
		return new DstIPClassificator(ownNode, pars);
	}

	@Override
	public Consumer getConsumer(Message msg) {
		InetAddress ip = this.getDstIp(msg);
		// Returns null both when no consumer is registered for the address and when one was
		// registered as null.
		if(this.consumers.containsKey(ip)) return this.consumers.get(ip);
		else return null;
	}

	public void removeConsumer(Message msg) {
		this.consumers.remove(this.getDstIp(msg));
	}

	@Override
	public void insertConsumer(Message msg, Consumer c) {
		this.consumers.put(this.getDstIp(msg), c);
	}
	
	/**
	 * A message that is not a DataMessage fails at the cast with a ClassCastException, which this
	 * method does not catch.
	 */
	private InetAddress getDstIp(Message msg){
		try {
			IPPacket ip = new IPPacket((DataMessage) msg);
			return ip.getDestinationAddress();
		} catch (PacketParsingException e) {
			return this.undefinedIP;
		}
	}

	@Override
	public Collection<Consumer> getConsumers() {
		return this.consumers.values();
	}

	@Override
	public Set<Map.Entry<InetAddress, Consumer>> getEntrySet() {
		return this.consumers.entrySet();
	}

}
