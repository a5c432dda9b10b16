/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.parameters;

import ikr.simlib.exceptions.SimulationException;

/** A parameter that is missing, cannot be parsed or cannot be turned into an instance. */
public class ParameterException extends SimulationException {

	private static final long serialVersionUID = 1L;

	public ParameterException(String message) {
		super(message);
	}
}
