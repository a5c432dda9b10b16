/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.algorithms;

import ikr.simlib.messages.Message;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Maps messages, by a key of type K derived from each message, to consumers of type C.
 */
public interface MessageClassificator<K, C> {

	C getConsumer(Message msg);

	void insertConsumer(Message msg, C consumer);

	Collection<C> getConsumers();

	Set<Map.Entry<K, C>> getEntrySet();

}
