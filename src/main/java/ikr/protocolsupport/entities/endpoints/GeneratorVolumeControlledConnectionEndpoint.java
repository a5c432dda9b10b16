/*
 * Connects simulation ports to a volume-controlled connection endpoint. A message that arrives at
 * the input port goes to the inherited send, which either reuses a connection or opens one to the
 * peer. Data received from a connection leaves through the output port. An AtBtMessage that still
 * has a next part produces a plain message of the same length on the output port. After the
 * message's transmit time, the AtBtMessage itself is sent again on the same connection, so the
 * exchange keeps going until next() returns false.
 */
package ikr.protocolsupport.entities.endpoints;

import ikr.protocolsupport.messages.AtBtMessage;
import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.OutputPort;
import ikr.simlib.ports.output.SynchronousOutputPort;

/**
 * 
 *  Realizes a VolumeControlledConnectionEndpoint which offers input and output to send
 *  messages to the connection endpoint or to forward messages received to an application.
 *  
 */

public class GeneratorVolumeControlledConnectionEndpoint extends VolumeControlledConnectionEndpoint{

	/**
	 * Anonymous port subclass that hands each indication to the enclosing endpoint's
	 * handleMessageIndication, so subclasses only need to override that one method.
	 */
	protected final InputPort inputPort = new InputPort(this) {
		
		@Override
		protected void handleMessageIndication(Message msg) {
			GeneratorVolumeControlledConnectionEndpoint.this.handleMessageIndication(msg);
		}
	};
	
	/**
	 * Carries received data toward the application.
	 */
	protected final SynchronousOutputPort outputPort = new SynchronousOutputPort(this);
	
	public GeneratorVolumeControlledConnectionEndpoint(SimNode ownNode, Stack host, Boolean openListeningSocket,
			BidirectionalConnectionEndpoint server, Boolean openNewConnectionForEachMessage,
			Boolean closeConnWhenDone, Stack.NetworkProtocol netP, FiveTuple.TransportProtocol transP, 
			Integer port, String congestionControl) {
		super(ownNode, host, openListeningSocket, server, openNewConnectionForEachMessage, closeConnWhenDone, netP, transP, port, congestionControl);
	}
	
	public static GeneratorVolumeControlledConnectionEndpoint createServer(SimNode ownNode,
			Stack host, Boolean openNewConnectionForEachMessage, Boolean closeConnWhenDone,
			Stack.NetworkProtocol netP, FiveTuple.TransportProtocol transP, Integer port, String congestionControl) {
		return new GeneratorVolumeControlledConnectionEndpoint(ownNode, host, true, null, openNewConnectionForEachMessage, closeConnWhenDone, netP, transP, port, congestionControl);
	}

	public static GeneratorVolumeControlledConnectionEndpoint createClient(SimNode ownNode,
			Stack host, BidirectionalConnectionEndpoint serverEP, 
			Boolean openNewConnectionForEachMessage, Boolean closeConnWhenDone, String congestionControl) {
		// Client setup: there is no listening socket, and protocol and port stay null because only
		// the server's listening socket uses them.
		return new GeneratorVolumeControlledConnectionEndpoint(ownNode, host, null, serverEP, openNewConnectionForEachMessage, closeConnWhenDone, null, null, null, congestionControl);
	}
	
	public InputPort getInput() {
		return inputPort;
	}
	
	public OutputPort getOutput() {
		return outputPort;
	}
	
	protected void handleMessageIndication(Message msg) {
		// Takes the pending message from the input port rather than the argument. It then sends it
		// through the parent's send, which reuses the first connection or connects to the peer.
		send(inputPort.getMessage());
	}
	
	@Override
	protected void receive(final Message message, final FiveTuple fiveTuple) {
		if (message instanceof AtBtMessage) {
			final AtBtMessage atbtMessage = (AtBtMessage) message;
			// A fresh message that carries only the length, so the application sees the size
			// without the AtBt state.
			final Message outputMessage = new Message(); 
			outputMessage.setLength(atbtMessage.getLength());
			if (atbtMessage.next()) {
				// The application is notified at once; the reply on the connection is delayed by
				// the transmit time below.
				outputPort.sendMessage(outputMessage);
				// Example: a part received at 2 s with a transmit time of 0.5 s is sent again at
				// 2.5 s.
				Calendar.getInstance().postEvent(
					new CalendarCallback() { 
						public void execute() {
							ReaderWriter readerWriter = getReaderWriter(fiveTuple);
							// When this part has the same type as the previous one, it goes out on
							// the connection's remote reader-writer instead of the local one.
							if (atbtMessage.isThisSameTypeThanPrevious())
								readerWriter = readerWriter.getRemoteReaderWriter();
							if (atbtMessage.isLast())
								readerWriter.setCloseWhenDone();
							// Checked inside the callback, so a zero length fails when the event
							// runs, not when the message is received.
							if (atbtMessage.getLength() == 0)
								throw new SimulationException("Message length cannot be 0.");
							readerWriter.send(atbtMessage);
						}
					},
					null,
					Calendar.getInstance().getSystemTime().plus(atbtMessage.getTransmitTime()));
			} else
				//if there is no next message to send, forward the message to the output
				outputPort.sendMessage(message);
		} else {
			// Non-AtBt data marks the connection to close when done, if closing was configured,
			// and is then passed on unchanged.
			if (closeConnOnStop)
				getReaderWriter(fiveTuple).setCloseWhenDone();
			outputPort.sendMessage(message);
		}
	}
}
