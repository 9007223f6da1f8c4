/*
 * Stands in for the SmartCard-HSM card library: the one curve of the emulated token,
 * brainpoolP256r1, and the encoding of its public keys. All EC work is handed to BouncyCastle.
 */
package de.cardcontact.opencard.service.eac20;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.util.BigIntegers;

public class EAC20 {

	/**
	 * The provider that does the EC, digest and AES work of the emulated token.
	 */
	public static final Provider BC = new BouncyCastleProvider();

	private static final ECParameterSpec BRAINPOOLP256R1;

	static {
		ECNamedCurveParameterSpec p = ECNamedCurveTable.getParameterSpec("brainpoolP256r1");
		BRAINPOOLP256R1 = new ECNamedCurveSpec(p.getName(), p.getCurve(), p.getG(), p.getN(), p.getH(), p.getSeed());
	}

	public static ECParameterSpec getECParameterSpecforBrainpoolP256r1() {
		return BRAINPOOLP256R1;
	}

	/**
	 * Uncompressed point 04 || X || Y.
	 */
	public static byte[] encodePublicKey(ECPublicKey key) {
		int size = (key.getParams().getCurve().getField().getFieldSize() + 7) >> 3;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(0x04);
		bos.writeBytes(BigIntegers.asUnsignedByteArray(size, key.getW().getAffineX()));
		bos.writeBytes(BigIntegers.asUnsignedByteArray(size, key.getW().getAffineY()));
		return bos.toByteArray();
	}

	public static ECPublicKey decodePublicKey(byte[] point) throws GeneralSecurityException {
		int size = (point.length - 1) >> 1;
		if (point.length < 3 || point[0] != 0x04) {
			throw new GeneralSecurityException("Not an uncompressed point");
		}
		BigInteger x = new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + size));
		BigInteger y = new BigInteger(1, Arrays.copyOfRange(point, 1 + size, point.length));
		ECPublicKeySpec spec = new ECPublicKeySpec(new ECPoint(x, y), BRAINPOOLP256R1);
		return (ECPublicKey) KeyFactory.getInstance("EC", BC).generatePublic(spec);
	}
}
