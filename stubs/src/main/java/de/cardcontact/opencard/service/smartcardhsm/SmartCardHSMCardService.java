/*
 * Stands in for the SmartCard-HSM card library and the device itself: one emulated token, made
 * with a device name. Its device key is certified by a device issuer (DICA), whose key is
 * certified by a root; root and DICA are made once per JVM and every token trusts the root. There
 * are no APDUs and no secure messaging: keys are BouncyCastle keys on brainpoolP256r1 that never
 * leave this object except wrapped under the key encryption key of their XKEK key domain.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import static java.nio.charset.StandardCharsets.UTF_8;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.eac20.EAC20;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl.PasswordStatus;
import de.cardcontact.tlv.PrimitiveTLV;
import de.cardcontact.tlv.TLVEncodingException;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertPathBuilderException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

public class SmartCardHSMCardService {

	private static final int KEY_DOMAIN_SLOTS = 3;

	private static final KeyPair ROOT_KEY;
	private static final KeyPair DICA_KEY;
	private static final CardVerifiableCertificate DICA;

	static {
		try {
			ROOT_KEY = generateKeyPair(EAC20.getECParameterSpecforBrainpoolP256r1());
			DICA_KEY = generateKeyPair(EAC20.getECParameterSpecforBrainpoolP256r1());
			DICA = CardVerifiableCertificate.issue("ROOTCA00001", "DICA00001", (ECPublicKey) DICA_KEY.getPublic(), ROOT_KEY.getPrivate());
		} catch (GeneralSecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final KeyPair deviceKey;
	private final CardVerifiableCertificate device;
	private final List<KeyDomain> keyDomains = new ArrayList<>();
	private final Map<String, SmartCardHSMEntry> entries = new LinkedHashMap<>();
	private int nextKeyRef = 1;
	private boolean authenticated;

	public SmartCardHSMCardService(String deviceName) {
		try {
			deviceKey = generateKeyPair(EAC20.getECParameterSpecforBrainpoolP256r1());
			device = CardVerifiableCertificate.issue(DICA.getCertificateHolderReference().toString(), deviceName + "00001", (ECPublicKey) deviceKey.getPublic(), DICA_KEY.getPrivate());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Device key generation failed", e);
		}
		for (int i = 0; i < KEY_DOMAIN_SLOTS; i++) {
			keyDomains.add(new KeyDomain());
		}
	}

	private static KeyPair generateKeyPair(AlgorithmParameterSpec domainParameter) throws GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", EAC20.BC);
		kpg.initialize(domainParameter);
		return kpg.generateKeyPair();
	}

	/**
	 * The user's login, which the host performs before it hands the token to an action.
	 */
	public void login() {
		authenticated = true;
	}

	public PasswordStatus getPasswordStatus(Object securityDomain, int number) throws CardServiceException, CardTerminalException {
		return authenticated ? PasswordStatus.VERIFIED : PasswordStatus.NOTVERIFIED;
	}

	public boolean isSecureAuthenticatedSession() {
		return authenticated;
	}

	/**
	 * The token path: "/" root holder "/" DICA holder "/" device holder.
	 */
	public String getId() throws OpenCardException, CertPathBuilderException {
		return "/" + DICA.getCertificationAuthorityReference().getHolder() + "/" + DICA.getCertificateHolderReference().getHolder()
				+ "/" + device.getCertificateHolderReference().getHolder();
	}

	/**
	 * The device certificate and the certificate of its issuer.
	 */
	public CardVerifiableCertificate[] getCertificateChain() throws CardServiceException, CardTerminalException {
		return new CardVerifiableCertificate[] { device, DICA };
	}

	/**
	 * Each certificate must verify with the key of the next one, the last with the root key.
	 */
	public void verifyCertificateChain(CardVerifiableCertificate[] chain) throws CardServiceException {
		try {
			for (int i = 0; i < chain.length; i++) {
				chain[i].verify(i + 1 < chain.length ? chain[i + 1].getPublicKey() : ROOT_KEY.getPublic());
			}
		} catch (GeneralSecurityException e) {
			throw new CardServiceException("Certificate chain does not verify: " + e.getMessage(), e);
		}
	}

	public byte[] getDefaultKeyDomainUID() {
		return device.getSubjectPublicKeyIdentifier();
	}

	public List<KeyDomain> getKeyDomains() throws CardServiceException {
		return new ArrayList<>(keyDomains);
	}

	/**
	 * Create an XKEK key domain in the free slot. The membership must be the TLV 54 holding the
	 * group signer's plain signature over 54 || X of this device's key. The domain takes the
	 * subject public key identifier of the group signer as UID.
	 */
	public void createXKEKKeyDomain(KeyDomain keyDomain, CardVerifiableCertificate groupSignerCert, byte[] kdm) throws CardServiceException {
		byte[] point = device.getEncodedPublicKey();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(0x54);
		data.write(point, 1, (point.length - 1) >> 1);
		try {
			Signature verifier = Signature.getInstance("SHA256withPLAIN-ECDSA", EAC20.BC);
			verifier.initVerify(groupSignerCert.getPublicKey());
			verifier.update(data.toByteArray());
			if (!verifier.verify(PrimitiveTLV.decode(kdm, 0x54).getValue())) {
				throw new CardServiceException("Key domain membership is not valid for this device");
			}
		} catch (TLVEncodingException | GeneralSecurityException e) {
			throw new CardServiceException("Invalid key domain membership", e);
		}
		keyDomain.keyDomainUID = groupSignerCert.getSubjectPublicKeyIdentifier();
	}

	/**
	 * Returns false while keys of the key domain remain on the token.
	 */
	public boolean deleteKeyDomain(KeyDomain keyDomain) throws CardServiceException {
		for (SmartCardHSMEntry entry : entries.values()) {
			if (entry.getKey().getKeyDomain() == keyDomain) {
				return false;
			}
		}
		keyDomain.keyDomainUID = null;
		keyDomain.kek = null;
		return true;
	}

	/**
	 * The key encryption key of the key's domain becomes SHA-256 of the ECDH secret of the key and
	 * the peer's public key.
	 */
	public void deriveXKEK(int keyRef, CardVerifiableCertificate peerCert) throws CardServiceException {
		SmartCardHSMEntry entry = getEntry(keyRef);
		KeyDomain keyDomain = entry.getKey().getKeyDomain();
		if (keyDomain == null) {
			throw new CardServiceException("Key " + entry.getKey().getLabel() + " is not member of an XKEK key domain");
		}
		try {
			KeyAgreement ka = KeyAgreement.getInstance("ECDH", EAC20.BC);
			ka.init(entry.privateKey);
			ka.doPhase(peerCert.getPublicKey(), true);
			keyDomain.kek = MessageDigest.getInstance("SHA-256").digest(ka.generateSecret());
		} catch (GeneralSecurityException e) {
			throw new CardServiceException("XKEK derivation failed", e);
		}
	}

	public List<String> getAliases() {
		return new ArrayList<>(entries.keySet());
	}

	public SmartCardHSMEntry getSmartCardHSMEntry(String alias) {
		return entries.get(alias);
	}

	public String getAliasForKeyId(byte[] keyId) throws CardServiceException {
		for (SmartCardHSMEntry entry : entries.values()) {
			if (Arrays.equals(keyId, entry.getKey().getKeyId())) {
				return entry.getKey().getLabel();
			}
		}
		return null;
	}

	private SmartCardHSMEntry getEntry(int keyRef) throws CardServiceException {
		for (SmartCardHSMEntry entry : entries.values()) {
			if (entry.getKey().getKeyRef() == keyRef) {
				return entry;
			}
		}
		throw new CardServiceException("No key with reference " + keyRef);
	}

	/**
	 * Generate a key pair under the label and issue its certificate with the device key. Without a
	 * CAR in the specification the device is named as issuer, without a CHR the label is the holder.
	 */
	public SmartCardHSMEntry generateKeyPair(String label, SmartCardHSMECPrivateKeySpec spec) throws GeneralSecurityException {
		KeyPair kp = generateKeyPair(spec.getDomainParameter());
		String car = spec.getCAR() != null ? spec.getCAR() : device.getCertificateHolderReference().toString();
		String chr = spec.getCHR() != null ? spec.getCHR() : label;
		CardVerifiableCertificate cert = CardVerifiableCertificate.issue(car, chr, (ECPublicKey) kp.getPublic(), deviceKey.getPrivate());
		return store(label, spec.getKeyDomain(), spec.getAlgorithmList(), kp.getPrivate(), (ECPublicKey) kp.getPublic(), cert);
	}

	private SmartCardHSMEntry store(String label, KeyDomain keyDomain, byte[] algorithms, PrivateKey privateKey, ECPublicKey publicKey, CardVerifiableCertificate cert) throws GeneralSecurityException {
		byte[] keyId = MessageDigest.getInstance("SHA-1").digest(EAC20.encodePublicKey(publicKey));
		int keySize = publicKey.getParams().getCurve().getField().getFieldSize();
		SmartCardHSMPrivateKey key = new SmartCardHSMPrivateKey(label, nextKeyRef++, keyId, keyDomain, algorithms, keySize);
		SmartCardHSMEntry entry = new SmartCardHSMEntry(key, privateKey, publicKey, cert);
		entries.put(label, entry);
		return entry;
	}

	public void deleteEntry(String alias) {
		entries.remove(alias);
	}

	/**
	 * ECDSA with SHA-256, DER encoded.
	 */
	public byte[] sign(SmartCardHSMKey key, byte[] data) throws CardServiceException {
		try {
			Signature signer = Signature.getInstance("SHA256withECDSA", EAC20.BC);
			signer.initSign(getEntry(key.getKeyRef()).privateKey);
			signer.update(data);
			return signer.sign();
		} catch (GeneralSecurityException e) {
			throw new CardServiceException("Signing failed", e);
		}
	}

	/**
	 * Export the key as 30 { 80 key domain UID, 81 IV, 82 AES-GCM ciphertext } under the key
	 * encryption key of its domain. The plain text holds label, algorithms, private and public key.
	 */
	public byte[] wrapKey(SmartCardHSMKey key) throws CardServiceException {
		SmartCardHSMEntry entry = getEntry(key.getKeyRef());
		KeyDomain keyDomain = entry.getKey().getKeyDomain();
		if (keyDomain == null || keyDomain.kek == null) {
			throw new CardServiceException("No XKEK derived for the key domain of " + key.getLabel());
		}
		List<PrimitiveTLV> fields = new ArrayList<>();
		fields.add(new PrimitiveTLV(0x80, key.getLabel().getBytes(UTF_8)));
		if (key.getAlgorithms() != null) {
			fields.add(new PrimitiveTLV(0x81, key.getAlgorithms()));
		}
		fields.add(new PrimitiveTLV(0x82, entry.privateKey.getEncoded()));
		fields.add(new PrimitiveTLV(0x83, EAC20.encodePublicKey(entry.publicKey)));
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		try {
			Cipher aes = keyCipher(Cipher.ENCRYPT_MODE, keyDomain, iv);
			byte[] encrypted = aes.doFinal(new PrimitiveTLV(0x30, fields.toArray(new PrimitiveTLV[0])).getBytes());
			return new PrimitiveTLV(0x30, new PrimitiveTLV(0x80, keyDomain.keyDomainUID), new PrimitiveTLV(0x81, iv), new PrimitiveTLV(0x82, encrypted)).getBytes();
		} catch (GeneralSecurityException e) {
			throw new CardServiceException("Wrapping key failed", e);
		}
	}

	/**
	 * Import a key wrapped by wrapKey into the key domain with the same UID on this token.
	 */
	public SmartCardHSMKey unwrapKey(byte[] wrappedKey) throws CardServiceException {
		try {
			Map<Integer, byte[]> blob = PrimitiveTLV.decodeFields(PrimitiveTLV.decode(wrappedKey, 0x30).getValue());
			KeyDomain keyDomain = null;
			for (KeyDomain kd : keyDomains) {
				if (kd.kek != null && Arrays.equals(kd.keyDomainUID, blob.get(0x80))) {
					keyDomain = kd;
				}
			}
			if (keyDomain == null) {
				throw new CardServiceException("No XKEK derived for the key domain of the wrapped key");
			}
			byte[] plain = keyCipher(Cipher.DECRYPT_MODE, keyDomain, blob.get(0x81)).doFinal(blob.get(0x82));
			Map<Integer, byte[]> fields = PrimitiveTLV.decodeFields(PrimitiveTLV.decode(plain, 0x30).getValue());
			PrivateKey privateKey = KeyFactory.getInstance("EC", EAC20.BC).generatePrivate(new PKCS8EncodedKeySpec(fields.get(0x82)));
			ECPublicKey publicKey = EAC20.decodePublicKey(fields.get(0x83));
			return store(new String(fields.get(0x80), UTF_8), keyDomain, fields.get(0x81), privateKey, publicKey, null).getKey();
		} catch (TLVEncodingException | GeneralSecurityException e) {
			throw new CardServiceException("Unwrapping key failed", e);
		}
	}

	private static Cipher keyCipher(int mode, KeyDomain keyDomain, byte[] iv) throws GeneralSecurityException {
		Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
		aes.init(mode, new SecretKeySpec(keyDomain.kek, "AES"), new GCMParameterSpec(128, iv));
		aes.updateAAD(keyDomain.keyDomainUID);
		return aes;
	}
}
