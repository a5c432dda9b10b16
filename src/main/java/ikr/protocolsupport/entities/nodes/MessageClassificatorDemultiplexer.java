package ikr.protocolsupport.entities.nodes;

import ikr.simlib.algorithms.MessageClassificator;
import ikr.simlib.entities.demultiplexers.StdDemultiplexer;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.ports.Port;
import ikr.simlib.ports.output.OutputPort;

/**
 * This is an StdDemultiplexer that determines the output port based on any implementation of the MessageClassificator interface. The MessageClassificator then defines a mapping of messages to output ports based on some classification of the messages.
 */
public class MessageClassificatorDemultiplexer extends StdDemultiplexer {
	/**Memory of the maps that is created on the demultiplexer, so that the same output port is chosen when given a new packet of some specified type*/
	protected MessageClassificator<?,OutputPort> mapping;
	
	/**
	 * @param noOfPorts the number of output ports.
	 * @param ownNode is the node at which this enity is located.
	 * @param pars the model Parameters, from which the MessageClassificator instance is created. 
	 */
	public MessageClassificatorDemultiplexer(int noOfPorts, SimNode ownNode, Parameters pars) {
		super(noOfPorts, ownNode);
		// The classificator class is read from the "MessageClassificator" parameter of this node.
		// The raw type means its key type is not checked.
		mapping =  pars.get(simNode, "MessageClassificator").asInstance(MessageClassificator.class, simNode, pars);
	}
	
	/**
	 * The number of output ports is read from the parameter "NumberOfPorts" (default 10).
	 * @param ownNode is the node at which this enity is located.
	 * @param pars the model Parameters, from which the MessageClassificator instance is created. 
	 */
	public MessageClassificatorDemultiplexer(SimNode ownNode, Parameters pars) {
		// The default "10" is a string and is parsed by asInteger.
		this(pars.getOrUseDefault(ownNode, "NumberOfPorts", "10").asInteger(), ownNode, pars);
	}
	
	
	/**
	 * This method overrides the StdDemultiplexer and adds memory of the forward mapping.
	 * The first time a message classification is encountered, the next unassigned output port is memorized for it. 
	 * @param message is the message that will be put on the forward port. 
	 * @return the output port that must be used to internally forward messages to.
	 */
	@Override
	protected Port determineOutputPort (Message message) {
		// A message whose class is already mapped always returns the same port.
		if(mapping.getConsumer(message)!=null) {
			return mapping.getConsumer(message);
		}
		// This relies on each consumer in the mapping holding exactly one port, so the consumer
		// count equals the number of ports used. For example, with 10 ports the eleventh distinct
		// class throws here instead of indexing past the list.
		if(mapping.getConsumers().size()>=outputPorts.size()) {
			throw new SimulationException(simNode.getFullName() + ": new outputport required but no more ports available, ie. all configured (" + ports.size() + ") have already been assigned. ");
		}
		// Ports are handed out in order of first appearance: the first new class gets port 0, the
		// second gets port 1, and so on.
		OutputPort nextFreeOutputPort = outputPorts.get(mapping.getConsumers().size());//Select the next unassigned output port.
		mapping.insertConsumer(message, nextFreeOutputPort);
		return nextFreeOutputPort;
	}
}
