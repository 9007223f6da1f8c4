/*
 * Stands in for the SmartCard-HSM card library: conversion of ECDSA signatures.
 */
package de.cardcontact.opencard.eac.cvc;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.BigIntegers;

public class ECSignature {

	/**
	 * Turn a DER encoded SEQUENCE { r, s } into the plain form r || s, each of size bytes.
	 */
	public static byte[] unwrapSignature(byte[] der, int size) {
		ASN1Sequence seq = ASN1Sequence.getInstance(der);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < 2; i++) {
			bos.writeBytes(BigIntegers.asUnsignedByteArray(size, ASN1Integer.getInstance(seq.getObjectAt(i)).getPositiveValue()));
		}
		return bos.toByteArray();
	}
}
