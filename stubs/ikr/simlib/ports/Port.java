/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.ports;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A port of an entity, connected to one peer port. Messages move by indication and pull: an output
 * port indicates a message to its peer input, which takes it with getMessage.
 */
public abstract class Port {

	protected final Entity entity;
	protected Port peer;
	private final List<PortMonitor> monitors = new ArrayList<PortMonitor>();

	protected Port(Entity entity, String name) {
		this.entity = entity;
		entity.addPort(name, this);
	}

	public void connect(Port other) {
		this.peer = other;
		other.peer = this;
	}

	public void addPortMonitor(PortMonitor monitor) {
		monitors.add(monitor);
	}

	/** Hands over the current message, or null if there is none. */
	public abstract Message getMessage();

	/** Tells about a message that can be taken. */
	public abstract void messageIndication(Message msg);

	protected void notifyIndication(Message msg) {
		for (PortMonitor monitor : monitors) {
			monitor.monitorMessageIndication(msg, this);
		}
	}

	protected Message notifyHandOver(Message msg) {
		if (msg != null) {
			for (PortMonitor monitor : monitors) {
				monitor.monitorGetMessage(msg, this);
			}
		}
		return msg;
	}
}
