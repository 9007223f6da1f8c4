/*
 * Stands in for the SmartCard-HSM card library: a private key held on the token.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import java.security.PrivateKey;

@SuppressWarnings("serial")
public class SmartCardHSMPrivateKey extends SmartCardHSMKey implements PrivateKey {

	private final int keySize;

	SmartCardHSMPrivateKey(String label, int keyRef, byte[] keyId, KeyDomain keyDomain, byte[] algorithms, int keySize) {
		super(label, keyRef, keyId, keyDomain, algorithms);
		this.keySize = keySize;
	}

	/**
	 * Size of the key in bits.
	 */
	public int getKeySize() {
		return keySize;
	}
}
