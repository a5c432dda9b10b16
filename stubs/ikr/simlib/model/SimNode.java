/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.model;

/**
 * A node of the model tree. Its full name joins the names from the root with '.', which is also
 * the prefix of its parameters.
 */
public class SimNode {

	private final String name;
	private final SimNode parent;

	/** A root node. */
	public SimNode(String name) {
		this(name, null);
	}

	private SimNode(String name, SimNode parent) {
		this.name = name;
		this.parent = parent;
	}

	public SimNode createChildNode(String childName) {
		return new SimNode(childName, this);
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return parent == null ? name : parent.getFullName() + "." + name;
	}
}
