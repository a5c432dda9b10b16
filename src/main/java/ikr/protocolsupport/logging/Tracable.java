package ikr.protocolsupport.logging;

/**
 * Source of the status strings that loggers write as timestamped lines.
 */
public interface Tracable {

	/**
	 * 
	 * @return data separated in one line, without keyword
	 */
	String getStatus();

	/**
	 * 
	 * @param keyword
	 *            data keyword requested from tracable node
	 * @return single value or null
	 */
	String getStatus(String keyword);

	/**
	 * 
	 * @return empty or null may be used if value is single value and no keyword
	 *         is needed
	 */
	String getHeader();

	/**
	 * Identifies the traced node; TracingQueuingEntity returns its full node name.
	 */
	String getName();
}
