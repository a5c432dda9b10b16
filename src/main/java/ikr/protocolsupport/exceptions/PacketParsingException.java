/*
 * A distinct SimulationException type that callers can catch on its own; constructors given a
 * message or cause forward them unchanged to the superclass.
 */
package ikr.protocolsupport.exceptions;

import ikr.simlib.exceptions.SimulationException;

public class PacketParsingException extends SimulationException {

	public PacketParsingException() {
	}

	public PacketParsingException(String msg) {
		super(msg);
	}

	public PacketParsingException(Throwable cause) {
		super(cause);
	}

	public PacketParsingException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
