package ikr.protocolsupport.messages;

/**
 * A simple DataMessage that can be used at the application layer.
 */
public class AppDataMessage extends DataMessage {

    /**
     * The array is wrapped, not copied, so later writes to it show in the message.
     */
    public AppDataMessage(byte[] data) {
        super(data);
    }
}
