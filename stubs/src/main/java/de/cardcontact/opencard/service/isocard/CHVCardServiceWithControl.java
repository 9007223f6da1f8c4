/*
 * Stands in for the SmartCard-HSM card library: the status of a card holder verification.
 */
package de.cardcontact.opencard.service.isocard;

public interface CHVCardServiceWithControl {

	public enum PasswordStatus {
		VERIFIED,
		NOTVERIFIED
	}
}
