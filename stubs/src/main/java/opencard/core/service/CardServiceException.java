/*
 * Stands in for the SmartCard-HSM card library: a card service refused or failed a command.
 */
package opencard.core.service;

import opencard.core.OpenCardException;

@SuppressWarnings("serial")
public class CardServiceException extends OpenCardException {

	public CardServiceException(String message) {
		super(message);
	}

	public CardServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
