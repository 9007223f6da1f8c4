/*
 * Stands in for the SmartCard-HSM card library: a key on the token with its certificate. The key
 * material stays inside the card service.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;

import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;

public class SmartCardHSMEntry {

	private final SmartCardHSMPrivateKey key;
	final PrivateKey privateKey;
	final ECPublicKey publicKey;
	private CardVerifiableCertificate certificate;

	SmartCardHSMEntry(SmartCardHSMPrivateKey key, PrivateKey privateKey, ECPublicKey publicKey, CardVerifiableCertificate certificate) {
		this.key = key;
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		this.certificate = certificate;
	}

	public SmartCardHSMPrivateKey getKey() {
		return key;
	}

	/**
	 * The certificate issued by the device for the key, null for an imported key.
	 */
	public CardVerifiableCertificate getCertificate() {
		return certificate;
	}

	public void setCertificate(CardVerifiableCertificate certificate) {
		this.certificate = certificate;
	}
}
