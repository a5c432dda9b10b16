package ikr.protocolsupport.entities.queues;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.simlib.entities.queues.QueuingEntity;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

/**
 * add a logging LineWriter with setLineWriter
 */
public class TracingQueuingEntity extends QueuingEntity implements Tracing {

	protected LineWriter writer;
	protected long lostUnits = 0;
	protected long lostMessages = 0;
	
	public TracingQueuingEntity(SimNode ownNode, Parameters pars) {
		super(ownNode, pars);
	}
	
	public static TracingQueuingEntity createInstance(SimNode ownNode, Parameters pars) {
		return new TracingQueuingEntity(ownNode, pars);
	}

	@Override
	public String getStatus() {
		// Field order matches getHeader: queued units, lost units, lost messages.
		return qdisc.getCurrentNumberOfUnits() + ";" + lostUnits + ";" + lostMessages;
	}

	@Override
	public String getStatus(String keyword) {
		// Keyword lookups are not supported, so this always returns null.
		return null;
	}

	@Override
	public String getHeader() {
		return "#length" + ";" + "lost units" + ";" + "lost messages";
	}

	@Override
	public String getName() {
		return simNode.getFullName();
	}

	@Override
	public void setLineWriter(LineWriter writer) {
		this.writer = writer;
	}

	protected void handleMessageIndication(Message msg) {
				
		// The message is taken from the input port, while lost units are counted from msg's
		// length.
		Message m = inputPort.getMessage();
		
		boolean rejected = !qdisc.handleMessage(m);
	

		// One message after enqueuing means the queue was idle before, so the output side has to
		// be told. A rejected message leaves the queue as it was.
		if (!rejected && qdisc.getCurrentNumberOfMessages() == 1) {
			//the queue got out of an idle state 
			outputPort.messageIndication(m);
		}
		
		if (rejected) {
			lostUnits += msg.getLength();
			lostMessages++;
		}
		
		// Tracing stays off until setLineWriter. Each line ends with 1 if this message was
		// rejected, else 0.
		if (writer != null) {
			writer.write(qdisc.getCurrentNumberOfUnits() + writer.getDelimiter() + lostUnits + writer.getDelimiter() + lostMessages + writer.getDelimiter() + (rejected ? "1" : "0"));
		}		
	}	
}
