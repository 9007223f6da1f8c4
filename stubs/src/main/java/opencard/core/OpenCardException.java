/*
 * Stands in for the SmartCard-HSM card library: the base of the card library's checked exceptions.
 */
package opencard.core;

@SuppressWarnings("serial")
public class OpenCardException extends Exception {

	public OpenCardException(String message) {
		super(message);
	}

	public OpenCardException(String message, Throwable cause) {
		super(message, cause);
	}
}
