/*
 * Manages keys in one SmartCard-HSM key domain, picked by comparing its UID with kdUID, through
 * the HSM provider's keystore, key generator, cipher and card service. generateEphemeralKey
 * replaces any key with the same label, creates a brainpoolP256r1 key bound to that domain, and
 * keeps the key and its certificate chain in fields. deriveXKEKWith then verifies a peer's
 * three-certificate chain and derives an XKEK from that stored key and the peer certificate. A key
 * must be generated or set before deriving or calling deleteEphemeralKey, or they throw. The
 * getKey lookups return null for keys that belong to another domain.
 */
package org.obleria.pkicard.escrow;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.eac20.EAC20;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.TLVEncodingException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.obleria.pkidm.action.ServiceRequestActionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XKEKKeyDomain {
	private final Logger logger = LoggerFactory.getLogger(XKEKKeyDomain.class);
	
	/**
	 * Every keystore, key generator, cipher and card-service call goes through this provider.
	 */
	private SmartCardHSMProvider provider;
	/**
	 * Compared byte for byte with each key domain UID, both to choose the domain at generation and
	 * to filter getKey results.
	 */
	private byte[] kdUID;
	
	/**
	 * Set by generateEphemeralKey or setEphemeralKey. deriveXKEKWith and deleteEphemeralKey read
	 * it and throw while it is null.
	 */
	private SmartCardHSMPrivateKey ephemeralKey;	
	/**
	 * Only generateEphemeralKey assigns this, so setEphemeralKey leaves it pointing at an earlier
	 * key's chain, or null.
	 */
	private SmartCardHSMCertificateChainTLV ephemeralChain;
	
	public XKEKKeyDomain(SmartCardHSMProvider provider, byte[] kdUID) {
		this.provider = provider;
		this.kdUID = kdUID;
	}

	/**
	 * The label is the escrow name plus a suffix, for example "alpha" gives "alpha.export".
	 */
	public SmartCardHSMPrivateKey generateExportKey(String escrowName) {
		return generateEphemeralKey(escrowName + ".export");
	}
	
	public SmartCardHSMPrivateKey generateExchangeKey(String escrowName) {
		return generateEphemeralKey(escrowName + ".exchange");
	}
	
	
	/**
	 * Replaces any key under the label, generates the key in the matching domain, and builds its
	 * chain. Each failure is logged and rethrown as ServiceRequestActionException.
	 */
	public SmartCardHSMPrivateKey generateEphemeralKey(String label) {
		logger.debug("Generate ephemeral key " + label);
		
		
		// Attempt to find existing key
		KeyStore ks;
		try {
			// The keystore loaded here is used again at the end of the method to read the new
			// key's certificate by label.
			ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
			ks.load(null);
			
			// An absent alias is not an error; only an existing entry is deleted before the new
			// key takes its label.
			if (ks.containsAlias(label)) {
				ks.deleteEntry(label);
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			logger.error("Removing old key failed", e);
			throw new ServiceRequestActionException("Removing old key failed", e);
		}
		

		SmartCardHSMECPrivateKeySpec ecSpec = new SmartCardHSMECPrivateKeySpec(EAC20.getECParameterSpecforBrainpoolP256r1());
		// The one-byte algorithm list matches the list CreateEscrowTargetKeyAction sets on its
		// escrow key.
		ecSpec.setAlgorithmList(new byte[] {(byte) 0x84});
		
		KeyDomain kd = null;
		try {
			SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
			// Takes the first domain whose UID equals kdUID. If none matches, kd stays null and
			// the check below throws.
			for (KeyDomain keyDomain : service.getKeyDomains()) {
				if (Arrays.equals(keyDomain.getKeyDomainUID(), kdUID)) {
					kd = keyDomain;
					break;
				}
			}
		} catch (OpenCardException e) {
			logger.error("Key Domain enumeration failed", e);
			throw new ServiceRequestActionException("Key Domain enumeration failed", e);
		}
		
		if (kd == null) {
			throw new ServiceRequestActionException("Escrow key domain not found");
		}
		
		ecSpec.setKeyDomain(kd);
		
		SmartCardHSMParameterSpec hsmParam = new SmartCardHSMParameterSpec(label, ecSpec);
		
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC//ECDSA-SHA-256", provider);

			// The label inside hsmParam is the alias under which the certificate is read back
			// below.
			kpg.initialize(hsmParam, null);
			KeyPair kp = kpg.generateKeyPair();
			ephemeralKey = (SmartCardHSMPrivateKey) kp.getPrivate();
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
			logger.error("Generating export key failed", e);
			throw new ServiceRequestActionException("Generating export key failed", e);
		}
		
		try {
			CardVerifiableCertificate[] chain = provider.getSmartCardHSMCardService().getCertificateChain();
			
			// Reads entries 1 and 0 of the card's chain, so a chain with fewer than two entries
			// throws an ArrayIndexOutOfBoundsException that this catch does not handle.
			ephemeralChain = new SmartCardHSMCertificateChainTLV(chain[1], chain[0], (CardVerifiableCertificate) ks.getCertificate(label));
		} catch (KeyStoreException | CardServiceException | CardTerminalException | CertificateEncodingException e) {
			logger.error("Public key not found for label " + label, e);
			throw new ServiceRequestActionException("Public key not found", e);
		}		
		
		return ephemeralKey;
	}
	
	
	/**
	 * The key is removed from the device by its label, and the field keeps its reference
	 * afterwards.
	 */
	public void deleteEphemeralKey() {
		if (ephemeralKey == null) {
			throw new ServiceRequestActionException("No ephemeral key has been set or generated");
		}
		
		deleteKey(ephemeralKey);
	}
	
	
	/**
	 * Deletes by the key's label, and a label with no keystore entry is silently skipped.
	 */
	public void deleteKey(SmartCardHSMKey key) {
		if (key == null) {
			throw new ServiceRequestActionException("Missing key parameter");
		}
		String label = key.getLabel();
		logger.debug("Delete key " + label);
		
		// Attempt to find existing key
		KeyStore ks;
		try {
			ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
			ks.load(null);
			
			if (ks.containsAlias(label)) {
				ks.deleteEntry(label);
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			logger.error("Deletion of key " + label + " failed", e);
			throw new ServiceRequestActionException("Deletion of key " + label + " failed", e);
		}
	}


	public SmartCardHSMPrivateKey getEphemeralKey() {
		return ephemeralKey;
	}


	public void setEphemeralKey(SmartCardHSMPrivateKey ephemeralKey) {
		this.ephemeralKey = ephemeralKey;
	}
	
	
	public SmartCardHSMCertificateChainTLV getEphemeralChain() {
		return ephemeralChain;
	}
	

	/**
	 * The three certificates are parsed from the TLV. A parse failure becomes a
	 * ServiceRequestActionException without the original cause.
	 */
	public void deriveXKEKWith(SmartCardHSMCertificateChainTLV peerChain) {
		try {
			deriveXKEKWith(peerChain.getCertificate(), peerChain.getDeviceCertificate(), peerChain.getDICACertificate());
		} catch (CertificateException | TLVEncodingException e) {
			throw new ServiceRequestActionException("Invalid peer chain");
		}
	}


	/**
	 * The list must be ordered as peer, device, DICA certificate. A list with fewer than three
	 * entries throws IndexOutOfBoundsException.
	 */
	public void deriveXKEKWith(List<CardVerifiableCertificate> peerChain) {
		deriveXKEKWith(peerChain.get(0), peerChain.get(1), peerChain.get(2));
	}


	public void deriveXKEKWith(CardVerifiableCertificate peerCert, CardVerifiableCertificate peerDeviceCert, CardVerifiableCertificate peerDICACert) {
		if (ephemeralKey == null) {
			throw new ServiceRequestActionException("No ephemeral key has been set or generated");
		}
		
		// Index 0 holds the peer certificate, 1 the device certificate and 2 the DICA certificate.
		CardVerifiableCertificate[] chain = new CardVerifiableCertificate[3];
		
		chain[0] = peerCert;
		chain[1] = peerDeviceCert;
		chain[2] = peerDICACert;
		
		try {
			SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
			// Verification runs first, so if it throws, deriveXKEK is never reached.
			service.verifyCertificateChain(chain);
			service.deriveXKEK(ephemeralKey.getKeyRef(), peerCert);
		} catch (OpenCardException e) {
			logger.error("XKEK derivation failed", e);
			throw new ServiceRequestActionException("Could not derive XKEK with peer " + peerCert + ": " + e.getMessage(), e);
		}
	}


	/**
	 * The provider's WRAP cipher is initialised with no key, and the wrapped blob is returned as
	 * bytes.
	 */
	public byte[] wrapKey(Key key) {		
		try {
			Cipher cipher = Cipher.getInstance("WRAP", provider);
			
			Key nullKey = null;
			cipher.init(Cipher.WRAP_MODE, nullKey);
			
			return cipher.wrap(key);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
			logger.error("Wrapping key failed", e);
			throw new ServiceRequestActionException("Wrapping key failed", e);
		}
	}
	
	public SmartCardHSMKey unwrapKey(byte[] wrappedKey) {		
		try {
			Cipher cipher = Cipher.getInstance("WRAP", provider);
			
			Key nullKey = null;
			cipher.init(Cipher.UNWRAP_MODE, nullKey);
			
			// No algorithm name is given, and the result is cast to SmartCardHSMKey.
			return (SmartCardHSMKey) cipher.unwrap(wrappedKey, null, Cipher.PRIVATE_KEY);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			logger.error("Unwrapping key failed", e);
			throw new ServiceRequestActionException("Unwrapping key failed", e);
		}
	}
	
	
	/**
	 * Returns null when the alias is unknown or the key's domain UID differs from kdUID.
	 */
	public SmartCardHSMKey getKey(String alias) {
		try {
			KeyStore ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
			ks.load(null);
			
			SmartCardHSMKey key = (SmartCardHSMKey) ks.getKey(alias, null);
			if (key == null) {
				return null;
			}

			if (Arrays.equals(kdUID, key.getKeyDomain().getKeyDomainUID()) == false) {
				return null;
			}

			return key;
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableKeyException e) {			
			logger.error("Get key failed", e);
			throw new ServiceRequestActionException("Get key failed", e);
		}
	}
	
	
	/**
	 * Resolves the key id to an alias through the card service, then applies the same domain
	 * filter as the alias lookup.
	 */
	public SmartCardHSMKey getKey(byte[] keyId) {
		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
		
		try {
			String alias = service.getAliasForKeyId(keyId);
			
			return getKey(alias);
		} catch (OpenCardException e) {
			logger.error("Get key failed", e);
			throw new ServiceRequestActionException("Get key failed", e);
		}
	}	
	
}
