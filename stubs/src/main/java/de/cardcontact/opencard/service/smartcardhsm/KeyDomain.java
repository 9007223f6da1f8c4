/*
 * Stands in for the SmartCard-HSM card library: a key domain slot of the emulated token. A free
 * slot has no UID; a created XKEK key domain has the UID of its group and, once derived, the key
 * encryption key that wraps and unwraps its keys.
 */
package de.cardcontact.opencard.service.smartcardhsm;

public class KeyDomain {

	byte[] keyDomainUID;
	byte[] kek;

	public byte[] getKeyDomainUID() {
		return keyDomainUID;
	}

	public boolean isCreated() {
		return keyDomainUID != null;
	}
}
