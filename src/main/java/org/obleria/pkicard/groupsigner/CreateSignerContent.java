/*
 * JSON view of the service request content. Unknown properties are ignored when reading, and null
 * fields are left out when writing. keyDomain holds an index into keyDomainList rather than a UID,
 * and holderId is filled in after the signer has been created.
 */
package org.obleria.pkicard.groupsigner;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.obleria.pkidm.json.JSONKeyDomain;
import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateSignerContent implements ServiceRequestContentView {
	/**
	 * An index into keyDomainList; the entry at 0 is the default domain.
	 */
	public Long keyDomain;
	public List<JSONKeyDomain> keyDomainList;
	public String tokenPath;
	public String holderName;
	public String label;
	public Long holderId;

	public String getTokenPath() {
		return (tokenPath);
	}

	public void setTokenPath(String tokenPath) {
		this.tokenPath = tokenPath;
	}

	public Long getKeyDomain() {
		return keyDomain;
	}

	public void setKeyDomain(Long keyDomain) {
		this.keyDomain = keyDomain;
	}

	public Long getHolderId() {
		return (holderId);
	}

	public String getHolderName() {
		// Null is turned into "" so that callers can test for an empty name with length() alone.
		if (holderName == null)
			return ("");
		return (holderName);
	}

	public void setHolderName(String name) {
		holderName = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
