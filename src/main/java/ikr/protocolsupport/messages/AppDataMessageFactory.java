package ikr.protocolsupport.messages;

import ikr.simlib.factories.Factory;
import ikr.simlib.messages.Message;

/**
 * Factory that creates DataMessages, to be used at the application
 * layer.
 *
 */
public class AppDataMessageFactory implements Factory<Message> {
	
	private final byte[] DUMMY_DATA;
	
	/**
	 * Constructor that creates messages with a dummy payload of a single byte.
	 */
	public AppDataMessageFactory() {
		DUMMY_DATA = new byte[1];
	}
	
	/**
	 * Constructor that creates message with a dummy payload of the given length
	 * @param length the payload length in bytes
	 */
	public AppDataMessageFactory(int length) {
		// A negative length throws NegativeArraySizeException.
		DUMMY_DATA = new byte[length];
	}
	
	@Override
	public Message create() {
		// Every created message wraps this same array, so a setByte on one alters the payload of
		// all of them.
		return new AppDataMessage(DUMMY_DATA);
	}
	

}
