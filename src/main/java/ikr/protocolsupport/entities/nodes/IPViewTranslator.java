package ikr.protocolsupport.entities.nodes;

import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.IPPacket;
import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.OutputPort;
import ikr.simlib.ports.output.SynchronousOutputPort;

/**
 * This utility entity is used to preprocess messages that ascend or descend the protocol stack.
 * Depending on the operation mode, it wraps received messages into IPPacket messages, unwraps received IPPacket messages, or passes messages on unchanged.
 */
public class IPViewTranslator extends Entity {
	/**
	 * This is created in the field initializer, so it already exists when the constructor builds
	 * the input port that sends on it.
	 */
	private final SynchronousOutputPort outputPort = new SynchronousOutputPort(this, "output") ;
	private final InputPort inputPort;
	public static enum operationMode {
		restrictViewToIPPackets, /**< Every received message is wrapped into an IPPacket before it is forwarded. */
		openViewToFullArray,  /**< Every received IPPacket is replaced by its outmost message before it is forwarded; other messages cause an error. */
		/**
		 * This allows the IPViewTranslator to not act at all: received messages are forwarded unchanged.
		 */
		noOp
	};
	/**
	 * @param ownNode SimNode to which this entity belongs.
	 * @param op the operation mode of this translator.
	 */
	public IPViewTranslator(SimNode ownNode, operationMode op) {
		super(ownNode);
		// inputPort is final and must be assigned exactly once on every path. A null op matches
		// none of the modes and reaches the final else.
		if(op==operationMode.restrictViewToIPPackets) {
			//wrap every message into an IPPacket
			inputPort = new InputPort (this, "input") {
				protected void handleMessageIndication(Message msg) {
					Message myMsg = this.getMessage();
					// The received message must be a DataMessage, otherwise a ClassCastException
					// is thrown. The IPPacket is a new wrapper object around it.
					outputPort.sendMessage(new IPPacket((DataMessage) myMsg));
				}
			};
		} else if(op==operationMode.openViewToFullArray) {
			//unwrap IPPacket messages
			inputPort = new InputPort (this, "input") {
				protected void handleMessageIndication(Message msg) {
					Message myMsg = this.getMessage();
					
					if(myMsg instanceof IPPacket) {
						// Only the outermost message is forwarded; the IPPacket wrapper itself is
						// not.
						outputPort.sendMessage(((IPPacket)myMsg).getOutmostMessage());
					} else {
						/*The received message does not have the right class, so the developer's attention is required.*/
						throw new RuntimeException("IPPacketViewPort Error: "+IPViewTranslator.this.simNode.getFullName()+" should have received IPPacket but didn't");
					}
				}
			};
		} else if(op==operationMode.noOp){//do not disturb functionality. Let the passed messages be passed to the other endpoint.
			inputPort = new InputPort (this, "input") {
				@Override
				protected void handleMessageIndication(Message msg) {
					Message myMsg = this.getMessage();
					outputPort.sendMessage(myMsg);
				}
			};
		} else {// default
			// This branch is reached when op is null and behaves like noOp.
			inputPort = new InputPort(this, "input"){
				@Override
				protected void handleMessageIndication(Message msg) {
					Message myMsg = this.getMessage();
					outputPort.sendMessage(myMsg);
				}
			};
		}
	}
	/** Allows getting access to the IPViewTranslator output port.
	 * @return the output port on which the translated messages are sent.
	 */
	public OutputPort getOutput() {
		return outputPort;
	}
	
	/** Allows getting access to the internal input port.
	 * @return the input port on which messages to be translated are received.
	 */
	public InputPort getInput() {
		return inputPort;
	}
}
