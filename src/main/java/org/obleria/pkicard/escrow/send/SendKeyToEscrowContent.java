/*
 * Carries the JSON content of a send-to-escrow request: the token path, plus alias lists written
 * by EnumerateKeysAction and read by SendKeyToEscrowAction. Unknown JSON properties are ignored on
 * input, and null fields are left out when serialized.
 */
package org.obleria.pkicard.escrow.send;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SendKeyToEscrowContent implements ServiceRequestContentView {

	public Long keyEscrowHolderId;
	public Long keyDomainAndToken;
	/**
	 * The keys SendKeyToEscrowAction sends; EnumerateKeysAction fills it with the keys that passed
	 * every filter and were not yet escrowed.
	 */
	public List<String> aliases;
	public List<String> escrowedAliases;

	public String tokenPath;
	
	
	public Long getKeyDomainAndToken() {
		return keyDomainAndToken;
	}

	public void setKeyDomainAndToken(Long keyDomainAndToken) {
		this.keyDomainAndToken = keyDomainAndToken;
	}

	public List<String> getAliases() {
		return aliases;
	}

	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}

	public String getTokenPath() {
		return tokenPath;
	}

	public void setTokenPath(String tokenPath) {
		this.tokenPath = tokenPath;
	}

}
