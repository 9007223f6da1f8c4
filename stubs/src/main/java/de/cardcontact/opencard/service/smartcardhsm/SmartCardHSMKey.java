/*
 * Stands in for the SmartCard-HSM card library: a reference to a key held on the token. The key
 * material never leaves the token.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import java.security.Key;

@SuppressWarnings("serial")
public class SmartCardHSMKey implements Key {

	private final String label;
	private final int keyRef;
	private final byte[] keyId;
	private final KeyDomain keyDomain;
	private final byte[] algorithms;

	SmartCardHSMKey(String label, int keyRef, byte[] keyId, KeyDomain keyDomain, byte[] algorithms) {
		this.label = label;
		this.keyRef = keyRef;
		this.keyId = keyId;
		this.keyDomain = keyDomain;
		this.algorithms = algorithms;
	}

	public String getLabel() {
		return label;
	}

	public int getKeyRef() {
		return keyRef;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	/**
	 * The XKEK key domain of the key, or null for the default key domain.
	 */
	public KeyDomain getKeyDomain() {
		return keyDomain;
	}

	/**
	 * The algorithms the key may be used with, or null if there is no restriction.
	 */
	public byte[] getAlgorithms() {
		return algorithms;
	}

	/**
	 * The emulated token makes no keys with a use counter.
	 */
	public boolean hasKeyUseCounter() {
		return false;
	}

	@Override
	public String getAlgorithm() {
		return "EC";
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
