package ikr.protocolsupport.messages;

/**
 * DataMessage with an annotation attached, which can be used to order
 * messages.
 *
 * @param <A> Type of annotation, must be comparable.
 */
public class AnnotatedDataMessage<A extends Comparable<A>> extends
        DataMessage {

    private DataMessage msg;
    private A ano;

    public AnnotatedDataMessage(DataMessage message, A annotation) {
        // Shares the wrapped message's storage, so no bytes are copied.
        super(message.getContent());
        msg = message;
        ano = annotation;
    }

    public DataMessage getMessage() {
        return msg;
    }

    public A getAnnotation() {
        return ano;

    }

    /**
     * Orders by annotation alone; the payloads are not compared.
     */
    public int compareTo(AnnotatedDataMessage<A> omsg) {
        return ano.compareTo(omsg.getAnnotation());
    }

}
