/*
 * Stands in for the host server: the holder of a group signer key, which issues the key domain
 * memberships of the group.
 */
package org.obleria.pkidm.holder.escrow;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.CVCertificateHolder;

public class GroupSigner extends CVCertificateHolder {

	public GroupSigner(HolderDTO dto) {
		super(dto);
	}

	/**
	 * The server instance the group signer's token was connected to when the signer was made.
	 */
	public String getBackend() {
		try {
			return new ObjectMapper().readValue(dto.getContent(), GroupSignerContent.class).backend;
		} catch (JsonProcessingException e) {
			throw new ServiceRequestActionException("Invalid group signer content", e);
		}
	}

	/**
	 * The UID that member tokens give the group's XKEK key domain: the subject public key
	 * identifier of the group signer's certificate.
	 */
	public byte[] getKeyDomainUID() {
		return getCertificateChain().getFirst().getSubjectPublicKeyIdentifier();
	}
}
