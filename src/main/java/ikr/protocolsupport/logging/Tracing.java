package ikr.protocolsupport.logging;

/**
 * A Tracable that writes its own lines once a LineWriter is set, instead of being polled.
 */
public interface Tracing extends Tracable {

	/**
	 * Sets the LineWriter and enables tracing
	 * 
	 * @param writer
	 *            the writer the traced values are written to
	 */
	void setLineWriter(LineWriter writer);

}
