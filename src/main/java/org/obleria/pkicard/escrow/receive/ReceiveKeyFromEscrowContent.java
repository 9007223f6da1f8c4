package org.obleria.pkicard.escrow.receive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

/**
 * Unknown JSON fields are ignored and null fields are left out of the output.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReceiveKeyFromEscrowContent implements ServiceRequestContentView {

	public Long keyEscrowHolderId;
	/**
	 * Ids of the key escrow entries to receive.
	 */
	public List<Long> keysToImport;
	/**
	 * Keys rewrapped for the receiver as hex, blob i for keysToImport i.
	 */
	public List<String> keyblobs;
	/**
	 * Certificate chain of the receiver's exchange key as hex TLV.
	 */
	public String exchangeChainTLV;

	public String tokenPath;


	public String getTokenPath() {
		return tokenPath;
	}

}
