package ikr.protocolsupport.entities.nodes;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.SynchronousOutputPort;

/**
 * A hub is not aware of what messages are and always forwards the messages received on one port to all other ports. 
 * The number of ports is specified via the constructor. Physical Ports associated with the logical ports can be accessed via the getInput(int i) and getOutput(int i) methods, where i is in [0..(number of ports-1)]. This way, an inPort and an outPort pair form a connected bidirectional link.
 */
public class Hub extends Entity {
	/**
	 * Index i of both arrays is the same hub port. A negative numPorts fails at array creation
	 * with NegativeArraySizeException.
	 */
	private final SynchronousOutputPort[] outputPorts;
	private final InputPort[] inputPorts;
	
	/**
	 * Creates a hub with the given number of ports
	 * @param ownNode is the SimNode to which this hub belongs.
	 * @param numPorts number of ports the hub has (is a setting)
	 */
	public Hub(SimNode ownNode, int numPorts) {
		super(ownNode);
		outputPorts = new SynchronousOutputPort [numPorts];
		inputPorts = new InputPort[numPorts];
		for(int i = 0; i < numPorts; i++) {
			outputPorts[i] = new SynchronousOutputPort(this, "output_" + i);
			// Each port needs its own final copy of the loop index, because the anonymous class
			// cannot capture i itself.
			final int id = i;
			inputPorts[i] = new InputPort(this, "input_" + i) {
				@Override
				protected void handleMessageIndication(Message msg) {
					// The index of the receiving port is passed on so that the message is never
					// echoed back where it came from.
					forwardMessage(getMessage(), id);
				}
			};
		}
	}
	
	/**
	 * This method simply forwards the given message to all ports but the excluded one.
	 * @param msg is the message received by the hub at the port identified by notToPort.
	 * @param notToPort is the id (index) of the receiving hub port.
	 */
	private void forwardMessage(Message msg, int notToPort) {
		// The same message object goes to every other port. With a single port nothing is sent.
		for(int i = 0; i < outputPorts.length; i++) {
			if(i != notToPort) {
				outputPorts[i].sendMessage(msg);
			}
		}
	}
	
	public InputPort getInput(int id) {
		return inputPorts[id];
	}
	
	public SynchronousOutputPort getOutput(int id) {
		return outputPorts[id];
	}

}
