package ikr.protocolsupport.entities.nodes;

import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.messages.IPPacket;
import ikr.simlib.entities.demultiplexers.StdDemultiplexer;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.Port;
import ikr.simlib.ports.output.OutputPort;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * This is an StdDemultiplexer that determines the output port based on the destination address field of the IPPacket. The destination is looked up in a routing table that is stored in this demultiplexer.
 */
public class StaticIPDemultiplexer extends StdDemultiplexer{
	/**
	 * Entry i is the address reached through output port i.
	 */
	InetAddress[] routingTable4;
	InetAddress[] routingTable6;
	/**
	 * A value of -1 means no default port is set. Messages that need a default then throw.
	 */
	int defaultOutput = -1;
	protected boolean[] lastMulticastOutstanding;
	protected Message lastMulticastMessage;
	
	protected boolean forwardMcast = true;
	
	
	/**
	 * This class is a Demultiplexer which forwards a packet according to a routing table.
	 * It can route IPv4 packets, IPv6 packets or both depending on the given routing tables.
	 * @param noOfPorts the number of output ports.
	 * @param ownNode is the node at which this enity is located.
	 * @param routingTablev4 the IPv4 routing table, indexed by output port
	 * @param routingTablev6 the IPv6 routing table, indexed by output port
	 * @param forwardMulticast flag for the forwarding of multicast packets.
	 */
	public StaticIPDemultiplexer(int noOfPorts, SimNode ownNode, InetAddress[] routingTablev4, InetAddress[] routingTablev6, Boolean forwardMulticast) {
		super(noOfPorts, ownNode);
		setRoutingTable(routingTablev4, routingTablev6);
		if(forwardMulticast != null){
			forwardMcast = forwardMulticast;
		}
	}
	
	public StaticIPDemultiplexer(int noOfPorts, SimNode ownNode) {
		super(noOfPorts, ownNode);
	}
	
	/**
	 * Sets the routing tables used by this demultiplexer. Allows to set/unset each separately.
	 */
	public void setRoutingTable(InetAddress[] routingTablev4, InetAddress[] routingTablev6){
		// When both tables are given, they must have the same length so that index i means the
		// same port in each.
		assert routingTablev4 == null || routingTablev6 == null || routingTablev4.length == routingTablev6.length;
		// A null argument leaves the table already stored for that IP version unchanged.
		if(routingTablev4 != null){
			//handle ipv4 master routing table
			this.routingTable4 = routingTablev4;
			lastMulticastOutstanding = new boolean[this.outputPorts.size()];//one flag per output port
			// A table may be longer than the port list but not shorter. For example, with 4 ports
			// a 3-entry table throws and a 5-entry table is accepted.
			if(this.routingTable4.length<this.outputPorts.size()) {
				throw new SimulationException("IPDemultiplexer "+getName()+" does not have enough IPv4 routing entries.");
			}
		}
		if(routingTablev6 != null){
			//handle ipv6 master routing table
			this.routingTable6 = routingTablev6;
			lastMulticastOutstanding = new boolean[this.outputPorts.size()];//one flag per output port
			if(this.routingTable6.length<this.outputPorts.size()) {
				throw new SimulationException("IPDemultiplexer "+getName()+" does not have enough IPv6 routing entries.");
			}
		}
	}
	
	/**
	 * Sets default output port used for non-IP packets and IPv4/IPv6 packets for which no routing table is set
	 * @param index the index of the default output port
	 */
	public void setDefaultOutputPort (int index){
		assert index < this.outputPorts.size();
		this.defaultOutput = index;
	}
		
	/**
	 * This method will forward messages based on the IP address they are destined to.
	 * @param msg is the message that will be put on the forward port. 
	 * @return the output port that must be used to internally forward messages to.
	 */
	@Override
	protected Port determineOutputPort (Message msg) {
		// An IP packet, alone or in an Ethernet frame, is wrapped only to read the destination
		// address. Any other message has none and goes to the default non-IP port.
		InetAddress destAdd = null;
		if (msg instanceof EthernetFrame ? ((EthernetFrame) msg).nextIsIP() : msg instanceof IPPacket) {
			destAdd = new IPPacket((DataMessage)msg).getDestinationAddress();
		}
		
		//first check for v4 or v6
		if(destAdd instanceof Inet4Address){
			if(routingTable4 != null){
				//then check for multicast and routing table in order to determine the port
				if(destAdd.isMulticastAddress()){
					// The message is stored before any port is indicated, because ports 1 and up
					// may fetch it synchronously through handleGetMessage during the loop.
					lastMulticastMessage = msg;
					//all are outstanding
					lastMulticastOutstanding[0] = true;
					//send all but the first one right away
					for(int i = 1; i < this.outputPorts.size(); i++){
						lastMulticastOutstanding[i] = true;
						outputPorts.get(i).messageIndication(msg);
					}
					lastMulticastMessage = inputPort.getMessage();
					// Port 0 is not indicated here; it is returned so the base class delivers to
					// it.
					return outputPorts.get(0);
				} else{
					// The table is searched linearly and the first match wins. A duplicated
					// address always routes to the lowest index.
					for(int i = 0; i < this.routingTable4.length; i++)
						if(routingTable4[i].equals(destAdd))
							return outputPorts.get(i);
					throw new SimulationException("StaticIPDemultiplexer received IPv4 packet that is not matched by the routing table! (And no multicast)");
				}
			} else {
				//no routing table -> use default
				if(this.defaultOutput != -1){
					return outputPorts.get(this.defaultOutput);
				} else
					throw new SimulationException("StaticIPDemultiplexer received IPv4 packet not matched by the routing table and no default port is set!");
			}
			
		}else if(destAdd instanceof Inet6Address){
			if(routingTable6 != null){
				//then check for multicast and routing table in order to determine the port
				if(destAdd.isMulticastAddress()){
					// Same multicast sequence as for IPv4, driven by the IPv6 table.
					lastMulticastMessage = msg;
					//all are outstanding
					lastMulticastOutstanding[0] = true;
					//send all but the first one right away
					for(int i = 1; i < this.outputPorts.size(); i++){
						lastMulticastOutstanding[i] = true;
						outputPorts.get(i).messageIndication(msg);
					}
					lastMulticastMessage = inputPort.getMessage();
					return outputPorts.get(0);
				} else{
					// The table is searched linearly and the first match wins.
					for(int i = 0; i < this.routingTable6.length; i++)
						if(routingTable6[i].equals(destAdd))
							return outputPorts.get(i);
					throw new SimulationException("StaticIPDemultiplexer received IPv6 packet that is not matched by the routing table! (And no multicast)");
				}
			} else {
				//no routing table -> use default
				if(this.defaultOutput != -1){
					return outputPorts.get(this.defaultOutput);
				} else
					throw new SimulationException("StaticIPDemultiplexer received IPv6 packet not matched by the routing table and no default port is set!");
			}
		} else {
			//send to default non-ip port
			if(this.defaultOutput != -1)
				return outputPorts.get(this.defaultOutput);
			else
				throw new SimulationException("StaticIPDemultiplexer received non-IP packet but no default port is set!");
		}
	}
	
	@Override 
	protected Message handleGetMessage(Port port){
		// While a multicast is pending, every port receives the same message object and clears its
		// own flag. For example, with 3 ports the flags go [T,T,T], then [T,F,F] after ports 1 and
		// 2 fetch. Port 0's fetch clears the last flag, and later fetches read from the input port
		// again.
		if(lastMulticastMessage != null){
			assert lastMulticastOutstanding[outputPorts.indexOf(port)] == true;
			Message ret = lastMulticastMessage;
			lastMulticastOutstanding[outputPorts.indexOf(port)] = false;
			//see if last one
			boolean last = true;
			for(boolean b : lastMulticastOutstanding)
				if(b){
					last = false;
					break;
				}
			if(last)
				lastMulticastMessage = null;
			
			return ret;
		}
		return inputPort.getMessage();
	}
}
