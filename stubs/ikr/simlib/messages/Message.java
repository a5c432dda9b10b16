/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.messages;

/**
 * A message with a length in bytes; -1 stands for "as much as possible".
 */
public class Message {

	private long length;

	public Message() {
		this(0);
	}

	public Message(long length) {
		this.length = length;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}
}
