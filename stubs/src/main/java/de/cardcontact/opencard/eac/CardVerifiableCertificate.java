/*
 * Stands in for the SmartCard-HSM card library: a card verifiable certificate
 * 7F21 { 7F4E { 42 CAR, 7F49 { 86 point }, 5F20 CHR }, 5F37 r || s }, signed with ECDSA-SHA256
 * over the encoded 7F4E object.
 */
package de.cardcontact.opencard.eac;

import static java.nio.charset.StandardCharsets.US_ASCII;

import de.cardcontact.opencard.service.eac20.EAC20;
import de.cardcontact.tlv.PrimitiveTLV;
import de.cardcontact.tlv.TLVEncodingException;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class CardVerifiableCertificate extends Certificate {

	private final byte[] encoded;
	private final byte[] body;
	private final byte[] signature;
	private final Reference car;
	private final Reference chr;
	private final byte[] publicKey;

	public CardVerifiableCertificate(byte[] encoded) throws CertificateException {
		super("CVC");
		this.encoded = encoded.clone();
		try {
			List<PrimitiveTLV> parts = PrimitiveTLV.decode(PrimitiveTLV.decode(encoded, 0x7F21).getValue());
			if (parts.size() != 2 || parts.get(0).getTag() != 0x7F4E || parts.get(1).getTag() != 0x5F37) {
				throw new TLVEncodingException("Certificate needs a body and a signature");
			}
			Map<Integer, byte[]> fields = PrimitiveTLV.decodeFields(parts.get(0).getValue());
			if (!fields.containsKey(0x42) || !fields.containsKey(0x7F49) || !fields.containsKey(0x5F20)) {
				throw new TLVEncodingException("Certificate body is incomplete");
			}
			body = parts.get(0).getBytes();
			signature = parts.get(1).getValue();
			car = new Reference(fields.get(0x42));
			chr = new Reference(fields.get(0x5F20));
			publicKey = PrimitiveTLV.decode(fields.get(0x7F49), 0x86).getValue();
		} catch (TLVEncodingException e) {
			throw new CertificateException("Invalid card verifiable certificate", e);
		}
	}

	/**
	 * Issue a certificate for the public key, signed with the issuer's private key.
	 */
	public static CardVerifiableCertificate issue(String car, String chr, ECPublicKey key, PrivateKey issuerKey) throws GeneralSecurityException {
		PrimitiveTLV body = new PrimitiveTLV(0x7F4E,
				new PrimitiveTLV(0x42, car.getBytes(US_ASCII)),
				new PrimitiveTLV(0x7F49, new PrimitiveTLV(0x86, EAC20.encodePublicKey(key))),
				new PrimitiveTLV(0x5F20, chr.getBytes(US_ASCII)));
		Signature signer = Signature.getInstance("SHA256withPLAIN-ECDSA", EAC20.BC);
		signer.initSign(issuerKey);
		signer.update(body.getBytes());
		return new CardVerifiableCertificate(new PrimitiveTLV(0x7F21, body, new PrimitiveTLV(0x5F37, signer.sign())).getBytes());
	}

	@Override
	public byte[] getEncoded() {
		return encoded.clone();
	}

	public Reference getCertificationAuthorityReference() {
		return car;
	}

	public Reference getCertificateHolderReference() {
		return chr;
	}

	/**
	 * The public key as uncompressed point 04 || X || Y.
	 */
	public byte[] getEncodedPublicKey() {
		return publicKey.clone();
	}

	public ECParameterSpec getECParameterSpec() {
		return EAC20.getECParameterSpecforBrainpoolP256r1();
	}

	/**
	 * SHA-1 of the public key point, which the token uses as key identifier.
	 */
	public byte[] getSubjectPublicKeyIdentifier() {
		try {
			return MessageDigest.getInstance("SHA-1").digest(publicKey);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public PublicKey getPublicKey() {
		try {
			return EAC20.decodePublicKey(publicKey);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Invalid public key in certificate " + chr, e);
		}
	}

	@Override
	public void verify(PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature verifier = Signature.getInstance("SHA256withPLAIN-ECDSA", EAC20.BC);
		verifier.initVerify(key);
		verifier.update(body);
		if (!verifier.verify(signature)) {
			throw new SignatureException("Signature of certificate " + chr + " does not verify");
		}
	}

	/**
	 * The provider name is ignored and BouncyCastle always checks the signature here, whereas the
	 * java.security.cert.Certificate contract verifies with the signature engine of the named
	 * provider.
	 */
	@Override
	public void verify(PublicKey key, String sigProvider) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		verify(key);
	}

	@Override
	public String toString() {
		return chr.toString();
	}

	/**
	 * A certification authority or holder reference: the holder name followed by a five character
	 * sequence number.
	 */
	public static class Reference {
		private final String reference;

		private Reference(byte[] value) {
			reference = new String(value, US_ASCII);
		}

		public String getHolder() {
			return reference.substring(0, reference.length() - 5);
		}

		@Override
		public String toString() {
			return reference;
		}
	}
}
