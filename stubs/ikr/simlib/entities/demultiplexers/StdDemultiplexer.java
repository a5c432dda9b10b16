/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.entities.demultiplexers;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.Port;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.OutputPort;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards each message from "input" to the output port ("output_0", "output_1", ...) that
 * determineOutputPort names; the pull on that port is answered by handleGetMessage.
 */
public abstract class StdDemultiplexer extends Entity {

	protected final InputPort inputPort;
	protected final List<OutputPort> outputPorts = new ArrayList<OutputPort>();
	/** The configured output ports. */
	protected final List<OutputPort> ports = outputPorts;

	public StdDemultiplexer(int noOfPorts, SimNode ownNode) {
		super(ownNode);
		inputPort = new InputPort(this) {
			@Override
			protected void handleMessageIndication(Message msg) {
				determineOutputPort(msg).messageIndication(msg);
			}
		};
		for (int i = 0; i < noOfPorts; i++) {
			outputPorts.add(new OutputPort(this, "output_" + i) {
				@Override
				protected Message provideMessage() {
					return handleGetMessage(this);
				}
			});
		}
	}

	protected abstract Port determineOutputPort(Message msg);

	protected Message handleGetMessage(Port port) {
		return inputPort.getMessage();
	}

	public InputPort getInput() {
		return inputPort;
	}

	public OutputPort getOutput(int index) {
		return outputPorts.get(index);
	}
}
