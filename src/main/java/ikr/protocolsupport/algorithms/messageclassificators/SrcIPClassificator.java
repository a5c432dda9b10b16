/*
 * Routes messages to consumers by the source IP address in their IP header. getSrcIp computes the
 * key for every lookup, insertion and removal in one insertion-ordered map.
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

/**
 * Diese Klasse ermöglicht die Zuordnung von Consumern anhand der Quell-IP. 
 * Wildcard-, Multicast- sowie Link-Local-Nachrichten werden in die selbe 
 * Gruppe eingeordnet <code>InetAddress undefinedIP=InetAddress.getByName("0.0.0.0")</code>.
 */
public class SrcIPClassificator<Consumer> implements MessageClassificator<InetAddress, Consumer>{
	
	private LinkedHashMap<InetAddress, Consumer> consumers;
	/**
	 * Also the key for messages whose header cannot be parsed, so they share a consumer with
	 * wildcard, multicast and link-local sources.
	 */
	private InetAddress undefinedIP;
	
	public SrcIPClassificator(SimNode ownNode, Parameters pars){
		this.consumers = new LinkedHashMap<InetAddress, Consumer>();
		try {
			this.undefinedIP = InetAddress.getByName("0.0.0.0");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public static SrcIPClassificator createInstance(SimNode ownNode, Parameters pars){
		return new SrcIPClassificator(ownNode, pars);
	}
	
	@Override
	public Consumer getConsumer(Message msg) {
		InetAddress ip = this.getSrcIp(msg);
		// A null result means either that no consumer is registered or that one was registered as
		// null.
		if(this.consumers.containsKey(ip)){
			return this.consumers.get(ip);
		}
		return null;
	}

	public void removeConsumer(Message msg) {
		this.consumers.remove(this.getSrcIp(msg));
	}

	@Override
	public void insertConsumer(Message msg, Consumer c) {
		InetAddress ip = this.getSrcIp(msg);
		this.consumers.put(ip, c);
	}
	
	private InetAddress getSrcIp(Message msg){
		try {
			// A message that is not a DataMessage throws a ClassCastException at the cast, which
			// is not caught here.
			IPPacket ip = new IPPacket((DataMessage) msg);
			InetAddress src = ip.getSourceAddress();
			if(src.isAnyLocalAddress() || src.isMulticastAddress() || src.isLinkLocalAddress())
				return this.undefinedIP;
			else
				return src;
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
