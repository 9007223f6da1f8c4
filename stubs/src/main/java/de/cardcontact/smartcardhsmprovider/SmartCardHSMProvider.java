/*
 * Stands in for the SmartCard-HSM card library: the JCA provider of one token. Every service it
 * serves works on that token: the key store of its keys, key pair generation, ECDSA signing and
 * the wrapping and unwrapping of keys under the key encryption key of their key domain.
 */
package de.cardcontact.smartcardhsmprovider;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMEntry;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.CipherSpi;

import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

/**
 * Registers one JCA provider over a single card service: for each registered type (a key store, EC
 * key pair generation, SHA256withECDSA signing and a WRAP cipher), TokenService.newInstance builds
 * a new inner engine, and every engine forwards its work to the service given to the constructor.
 * The key store asks the service for entries on each call. The signature engine buffers all
 * updated bytes and passes them to the service in one call in engineSign, and it refuses
 * verification.
 */
@SuppressWarnings("serial")
public class SmartCardHSMProvider extends Provider {

	private final SmartCardHSMCardService service;

	public SmartCardHSMProvider(SmartCardHSMCardService service) {
		super("SmartCardHSM", "1.0", "SmartCard-HSM token stand-in");
		this.service = service;
		putService(new TokenService("KeyStore", "SmartCardHSMKeyStore"));
		putService(new TokenService("KeyPairGenerator", "EC"));
		putService(new TokenService("KeyPairGenerator", "EC//ECDSA-SHA-256"));
		putService(new TokenService("Signature", "SHA256withECDSA"));
		putService(new TokenService("Cipher", "WRAP"));
	}

	public SmartCardHSMCardService getSmartCardHSMCardService() {
		return service;
	}

	/**
	 * A service whose instances are bound to this provider's token.
	 */
	private class TokenService extends Provider.Service {

		TokenService(String type, String algorithm) {
			super(SmartCardHSMProvider.this, type, algorithm, TokenService.class.getName(), null, null);
		}

		@Override
		public Object newInstance(Object constructorParameter) {
			switch (getType()) {
			case "KeyStore":
				return new TokenKeyStore();
			case "KeyPairGenerator":
				return new TokenKeyPairGenerator();
			case "Signature":
				return new TokenSignature();
			default:
				return new TokenWrapCipher();
			}
		}
	}

	/**
	 * The keys of the token under their labels, with their certificate chain
	 * {key certificate, device, DICA}.
	 */
	private class TokenKeyStore extends KeyStoreSpi {

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			// The keys are read from the token on each access
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(service.getAliases());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return service.getSmartCardHSMEntry(alias) != null;
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			SmartCardHSMEntry entry = service.getSmartCardHSMEntry(alias);
			return entry == null ? null : entry.getKey();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			SmartCardHSMEntry entry = service.getSmartCardHSMEntry(alias);
			return entry == null ? null : entry.getCertificate();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Certificate cert = engineGetCertificate(alias);
			if (cert == null) {
				return null;
			}
			try {
				CardVerifiableCertificate[] chain = service.getCertificateChain();
				return new Certificate[] { cert, chain[0], chain[1] };
			} catch (CardServiceException | CardTerminalException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			SmartCardHSMEntry entry = service.getSmartCardHSMEntry(alias);
			if (entry == null) {
				throw new KeyStoreException("No key with label " + alias);
			}
			entry.setCertificate((CardVerifiableCertificate) cert);
		}

		@Override
		public void engineDeleteEntry(String alias) {
			service.deleteEntry(alias);
		}

		@Override
		public int engineSize() {
			return service.getAliases().size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return engineContainsAlias(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Keys are generated or unwrapped on the token");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Keys are generated or unwrapped on the token");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			// Nothing to store, the token holds the keys
		}
	}

	/**
	 * Generates a key pair on the token as a SmartCardHSMParameterSpec describes it.
	 */
	private class TokenKeyPairGenerator extends KeyPairGeneratorSpi {

		private SmartCardHSMParameterSpec spec;

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("Initialize with a SmartCardHSMParameterSpec");
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof SmartCardHSMParameterSpec)) {
				throw new InvalidAlgorithmParameterException("SmartCardHSMParameterSpec expected");
			}
			spec = (SmartCardHSMParameterSpec) params;
		}

		@Override
		public KeyPair generateKeyPair() {
			try {
				SmartCardHSMEntry entry = service.generateKeyPair(spec.getLabel(), (SmartCardHSMECPrivateKeySpec) spec.getKeySpec());
				return new KeyPair(entry.getCertificate().getPublicKey(), entry.getKey());
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("Key generation failed", e);
			}
		}
	}

	/**
	 * ECDSA with SHA-256 by a key of the token.
	 */
	private class TokenSignature extends SignatureSpi {

		private SmartCardHSMKey key;
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			if (!(privateKey instanceof SmartCardHSMKey)) {
				throw new InvalidKeyException("Key of the token expected");
			}
			key = (SmartCardHSMKey) privateKey;
			data.reset();
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			throw new InvalidKeyException("The token only signs");
		}

		@Override
		protected void engineUpdate(byte b) {
			data.write(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) {
			data.write(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			try {
				return service.sign(key, data.toByteArray());
			} catch (CardServiceException e) {
				throw new SignatureException(e.getMessage(), e);
			} finally {
				data.reset();
			}
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			throw new SignatureException("The token only signs");
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Wraps a key of the token, or unwraps a key onto it, under the key encryption key of the key
	 * domain. Encryption of data is not served.
	 */
	private class TokenWrapCipher extends CipherSpi {

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) {
			// The key encryption key is the one derived in the key domain
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) {
			// The key encryption key is the one derived in the key domain
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) {
			// The key encryption key is the one derived in the key domain
		}

		@Override
		protected byte[] engineWrap(Key key) throws InvalidKeyException {
			if (!(key instanceof SmartCardHSMKey)) {
				throw new InvalidKeyException("Key of the token expected");
			}
			try {
				return service.wrapKey((SmartCardHSMKey) key);
			} catch (CardServiceException e) {
				throw new InvalidKeyException(e.getMessage(), e);
			}
		}

		@Override
		protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException {
			try {
				return service.unwrapKey(wrappedKey);
			} catch (CardServiceException e) {
				throw new InvalidKeyException(e.getMessage(), e);
			}
		}

		@Override
		protected void engineSetMode(String mode) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected void engineSetPadding(String padding) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int engineGetBlockSize() {
			return 0;
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			return 0;
		}

		@Override
		protected byte[] engineGetIV() {
			return null;
		}

		@Override
		protected AlgorithmParameters engineGetParameters() {
			return null;
		}

		@Override
		protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
			throw new UnsupportedOperationException();
		}
	}
}
