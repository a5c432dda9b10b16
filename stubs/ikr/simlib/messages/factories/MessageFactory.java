/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.messages.factories;

import ikr.simlib.factories.Factory;
import ikr.simlib.messages.Message;

public abstract class MessageFactory implements Factory<Message> {

	@Override
	public abstract Message create();

}
