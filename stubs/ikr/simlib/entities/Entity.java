/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.entities;

import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.Port;

import java.util.HashMap;
import java.util.Map;

/**
 * A model element on a SimNode. Its ports register here under their names; connect joins one of
 * them with a port of another entity.
 */
public class Entity {

	protected final SimNode simNode;

	private final Map<String, Port> portsByName = new HashMap<String, Port>();

	public Entity(SimNode ownNode) {
		this.simNode = ownNode;
	}

	public String getName() {
		return simNode.getName();
	}

	public SimNode getNode() {
		return simNode;
	}

	/** Called by each port of this entity when it is created. */
	public void addPort(String portName, Port port) {
		portsByName.put(portName, port);
	}

	public Port getPortByName(String portName) {
		Port port = portsByName.get(portName);
		if (port == null) {
			throw new SimulationException(simNode.getFullName() + " has no port \"" + portName + "\".");
		}
		return port;
	}

	/** Connects my port with the other entity's port; one of them is an output, the other an input. */
	public void connect(String myPortName, Entity other, String otherPortName) {
		getPortByName(myPortName).connect(other.getPortByName(otherPortName));
	}

	/** Makes a port of an inner entity reachable as a port of this one. */
	public void aliasPort(Entity inner, String innerPortName, String myPortName) {
		portsByName.put(myPortName, inner.getPortByName(innerPortName));
	}
}
