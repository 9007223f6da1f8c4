package org.obleria.pkicard.escrow;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.tlv.PrimitiveTLV;
import de.cardcontact.tlv.TLVEncodingException;

import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * The certificate chain of a key on a SmartCard-HSM as one TLV: a SEQUENCE of the DICA
 * certificate, the device certificate and the key's certificate, in that order.
 */
public class SmartCardHSMCertificateChainTLV {

	private static final int TAG = 0x30;

	private byte[] encoded;

	public SmartCardHSMCertificateChainTLV(CardVerifiableCertificate dica, CardVerifiableCertificate device, CardVerifiableCertificate certificate) throws CertificateEncodingException {
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		value.writeBytes(dica.getEncoded());
		value.writeBytes(device.getEncoded());
		value.writeBytes(certificate.getEncoded());
		encoded = new PrimitiveTLV(TAG, value.toByteArray()).getBytes();
	}

	/**
	 * Only the structure is checked here. The certificates are decoded by the getters.
	 */
	public SmartCardHSMCertificateChainTLV(byte[] encoded) throws TLVEncodingException {
		this.encoded = encoded;
		getCertificateBytes(0);
	}

	private byte[] getCertificateBytes(int index) throws TLVEncodingException {
		List<PrimitiveTLV> certificates = PrimitiveTLV.decode(PrimitiveTLV.decode(encoded, TAG).getValue());
		if (certificates.size() != 3) {
			throw new TLVEncodingException("Certificate chain must hold three certificates");
		}
		return certificates.get(index).getBytes();
	}

	public byte[] getBytes() {
		return encoded;
	}

	public CardVerifiableCertificate getDICACertificate() throws TLVEncodingException, CertificateException {
		return new CardVerifiableCertificate(getCertificateBytes(0));
	}

	public CardVerifiableCertificate getDeviceCertificate() throws TLVEncodingException, CertificateException {
		return new CardVerifiableCertificate(getCertificateBytes(1));
	}

	public CardVerifiableCertificate getCertificate() throws TLVEncodingException, CertificateException {
		return new CardVerifiableCertificate(getCertificateBytes(2));
	}
}
