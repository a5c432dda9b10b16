/*
 * Wraps the source and destination addresses of an IP packet as a map key that treats both
 * directions of traffic between two hosts as equal.
 */
package ikr.protocolsupport.algorithms.messageclassificators;

import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.IPPacket;
import ikr.simlib.messages.Message;

import java.net.InetAddress;

/**
 * Diese Klasse verpackt ein IP-Paar, wobei die Reihenfolge der IPs 
 * keine Rolle spielt.
 */
public class IPPair {
	
	InetAddress host1;
	InetAddress host2;
	/**
	 * Always false, as set by the constructor, so equals also accepts the swapped pair.
	 */
	private boolean order;
	
	public IPPair(Message msg){
		// Throws PacketParsingException when the packet cannot be parsed.
		IPPacket ip = new IPPacket((DataMessage) msg);
		this.host1 = ip.getSourceAddress();
		this.host2 = ip.getDestinationAddress();
		this.order = false;
	}
	
	@Override
	public int hashCode(){
		// Addition is symmetric, so A to B and B to A hash alike, as equals requires.
		return this.host1.hashCode()+this.host2.hashCode();
	}
	
	@Override
	public String toString(){
		return this.host1.getHostAddress()+";"+this.host2.getHostAddress();
	}
	
	@Override
	public boolean equals(Object o){
		if(o instanceof IPPair){
			IPPair other = (IPPair) o;
			if((other.host1.equals(host1) && other.host2.equals(host2)) || 
					(!this.order && (other.host1.equals(host2) && other.host2.equals(host1))))
			return true;
		}
		return false;
	}
}
