/*
 * Stands in for the SmartCard-HSM card library: the attributes of an EC key to be generated on
 * the token, with its domain parameters.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

public class SmartCardHSMECPrivateKeySpec extends SmartCardHSMPrivateKeySpec {

	private final AlgorithmParameterSpec domainParameter;

	public SmartCardHSMECPrivateKeySpec(ECParameterSpec domainParameter) {
		this.domainParameter = domainParameter;
	}

	public SmartCardHSMECPrivateKeySpec(ECGenParameterSpec domainParameter) {
		this.domainParameter = domainParameter;
	}

	public AlgorithmParameterSpec getDomainParameter() {
		return domainParameter;
	}
}
