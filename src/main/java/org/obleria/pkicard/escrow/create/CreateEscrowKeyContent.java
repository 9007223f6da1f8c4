/*
 * JSON-bound content of a create-escrow-key request: unknown properties are ignored when reading
 * and null fields are left out when writing.
 */
package org.obleria.pkicard.escrow.create;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateEscrowKeyContent implements ServiceRequestContentView {

	public String keyDomain;
	public String tokenPath;
	public String holderName;
	public Long groupSignerHolderId;
	public Long keyEscrowHolderId;
	
	
	public String getTokenPath() {
		return tokenPath;
	}

	public void setTokenPath(String tokenPath) {
		this.tokenPath = tokenPath;
	}
	

	/**
	 * A null name comes back as an empty string, so callers never get null here.
	 */
	public String getHolderName() {
		if (holderName == null) {
			return "";
		}
		
		return holderName;
	}

	public void setHolderName(String name) {
		this.holderName = name;
	}
	
}
