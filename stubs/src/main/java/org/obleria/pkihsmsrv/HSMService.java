/*
 * Stands in for the host server: the HSM service of this server instance, with the tokens
 * attached to it and the tokens that hold each key domain.
 */
package org.obleria.pkihsmsrv;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.security.cert.CertPathBuilderException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import opencard.core.OpenCardException;

import org.obleria.pkidm.cvc.importer.SCHSMTokenCertificateImporter;

public class HSMService {

	private final Map<String, SmartCardHSMProvider> tokens = new HashMap<>();
	private final Map<String, Set<String>> keyDomains = new HashMap<>();

	/**
	 * Attach a token at the server instance named backend. Its device chain is imported and the
	 * token is marked online there.
	 */
	public void connect(String backend, SmartCardHSMProvider provider) throws OpenCardException, CertPathBuilderException {
		new SCHSMTokenCertificateImporter(backend).importDeviceChain(provider.getSmartCardHSMCardService());
		tokens.put(provider.getSmartCardHSMCardService().getId(), provider);
	}

	/**
	 * The provider of the attached token, null if the token is not attached here.
	 */
	public SmartCardHSMProvider getProvider(String tokenPath) {
		return tokens.get(tokenPath);
	}

	public void addKeyDomainMapping(byte[] keyDomainUID, String tokenPath) {
		keyDomains.computeIfAbsent(HexString.hexifyByteArray(keyDomainUID), uid -> new TreeSet<>()).add(tokenPath);
	}

	public void removeKeyDomainMapping(byte[] keyDomainUID, String tokenPath) {
		getKeyDomainTokens(keyDomainUID).remove(tokenPath);
	}

	/**
	 * The paths of the tokens that hold the key domain.
	 */
	public Set<String> getKeyDomainTokens(byte[] keyDomainUID) {
		return keyDomains.getOrDefault(HexString.hexifyByteArray(keyDomainUID), new TreeSet<>());
	}
}
