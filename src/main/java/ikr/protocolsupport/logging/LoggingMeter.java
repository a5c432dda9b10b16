/*
 * Writes a traced node's status to a LineWriter each time the meter evaluates a passing message,
 * giving one line per message at that simulation time. With a keyword, only that value is logged
 * under the header "#time;" plus the keyword; without one, the full status under the node's own
 * header.
 */
package ikr.protocolsupport.logging;

import ikr.simlib.messages.Message;
import ikr.simlib.meters.OnePointMeter;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.Port;

public class LoggingMeter extends OnePointMeter {

	private LineWriter writer;
	private Tracable node;
	private String keyword;

	public LoggingMeter(SimNode ownNode, String filename, Tracable node, boolean removeDuplicates, boolean autoFlush) {
		this(ownNode, filename, node, removeDuplicates, autoFlush, null);
	}

	public LoggingMeter(SimNode ownNode, String filename, Tracable node, boolean removeDuplicates, boolean autoFlush,
			String keyword) {
		this.keyword = keyword;
		this.node = node;
		if (this.keyword != null)
			writer = new LineWriter(filename, removeDuplicates, "#time;" + this.keyword, autoFlush);
		else
			writer = new LineWriter(filename, removeDuplicates, node.getHeader(), autoFlush);
	}

	protected void evaluateMessage(Message msg, Port port) {
		if (writer != null) {
			if (keyword == null) {
				writer.write(node.getStatus());
			} else {
				writer.write(node.getStatus(keyword));
			}
		}
	}

}
