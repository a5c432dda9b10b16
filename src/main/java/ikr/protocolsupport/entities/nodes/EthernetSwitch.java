package ikr.protocolsupport.entities.nodes;

import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.net.MACAddress;
import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.SynchronousOutputPort;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple implementation of an ethernet switch which establishes connections between the implemented ports. It learns on which port each source MAC address is reachable and floods frames with unknown destinations to all other ports.
 *
 * The number of ports is specified via the constructor. Physical Ports associated with the logical ports can be accessed via the getInput(int i) and getOutput(int i) methods, where i is in [0..(number of ports-1)]. This way, an inPort and an outPort pair form a connected bidirectional link.
 *
 */
public class EthernetSwitch extends Entity {
	/**
	 * Index i of outputPorts and inputPorts is the same logical port i, so one index names both
	 * halves of a bidirectional link.
	 */
	private final SynchronousOutputPort outputPorts[];
	private final InputPort inputPorts[];
	/**
	 * Learned source address to the port it was last seen on. A later frame from the same address
	 * on another port overwrites the entry, so the most recent port wins.
	 */
	private final Map<MACAddress, Integer> macToPort = new HashMap<MACAddress, Integer>();
	/**
	 * Creates a switch with the given number of network interfaces.
	 *
	 * @param ownNode the node to which this entity belongs and at which it can access information about the model
	 * @param numPorts number of ports the switch has (is a setting)
	 */
	public EthernetSwitch(SimNode ownNode, int numPorts) {
		super(ownNode);
		outputPorts = new SynchronousOutputPort [numPorts];
		inputPorts = new InputPort[numPorts];
		for(int i = 0; i < numPorts; i++) {
			outputPorts[i] = new SynchronousOutputPort(this, "output_" + i);
			// The anonymous port cannot capture the changing loop variable i, so each port gets
			// its own final copy of its index.
			final int id = i;
			inputPorts[i] = new InputPort(this, "input_" + i) {
				@Override
				protected void handleMessageIndication(Message msg) {
					// The message is pulled with getMessage(), and id tells the switch which port
					// it arrived on.
					forwardMessage(getMessage(), id);
				}
			};
		}
	}
	
	private void forwardMessage(Message msg, int receivedOnPort) {
		// Only EthernetFrame messages are accepted. Any other message class throws
		// ClassCastException here.
		EthernetFrame frame = (EthernetFrame)msg;
		//learn on which port the source address is reachable
		macToPort.put(frame.getSource(), receivedOnPort);
		// Learning happens before the lookup, so the source address is already known when the
		// destination is resolved.
		Integer outputPort = macToPort.get(frame.getDest());
		if(outputPort == null) {
			// Unknown destination: the same message object is sent on every port except the
			// receiving one. On a one-port switch it is sent nowhere.
			for(int i = 0; i < outputPorts.length; i++) {
				if(i != receivedOnPort) {
					outputPorts[i].sendMessage(msg);
				}
			}
		} else if (outputPort.intValue() != receivedOnPort) {
			// A destination learned on the receiving port is already reached there: filtered.
			outputPorts[outputPort.intValue()].sendMessage(msg);
		}
	}
	
	public InputPort getInput(int id) {
		// An id outside [0, numPorts) throws ArrayIndexOutOfBoundsException.
		return inputPorts[id];
	}
	
	public SynchronousOutputPort getOutput(int id) {
		return outputPorts[id];
	}

}
