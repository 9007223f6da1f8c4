/*
 * Holds the JSON content of a key-domain membership request: the token id and path, the group
 * signer and member holder ids, the key-domain UID and the membership. Unknown JSON properties are
 * ignored on read, and null fields are left out on write.
 */
package org.obleria.pkicard.kdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IssueKeyDomainMembershipContent implements ServiceRequestContentView {
	
	public Long tokenId;
	/**
	 * Filled from tokenId by the request class when it is absent.
	 */
	public String tokenPath;
	
	public Long groupSignerHolderId;
	public Long groupMemberHolderId;
	
	public String keyDomainUID;
	public String keyDomainMembership;
	
	
	public IssueKeyDomainMembershipContent() {}

	public Long getTokenId() {
		return tokenId;
	}

	public void setTokenId(Long tokenId) {
		this.tokenId = tokenId;
	}

	public Long getGroupSignerHolderId() {
		return groupSignerHolderId;
	}

	public void setGroupSignerHolderId(Long groupSignerHolderId) {
		this.groupSignerHolderId = groupSignerHolderId;
	}

	public String getTokenPath() {
		return tokenPath;
	}

}
