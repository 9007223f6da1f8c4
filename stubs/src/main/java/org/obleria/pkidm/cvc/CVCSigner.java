/*
 * Stands in for the host server: a signer key of a certificate holder, held on the token below
 * which the holder is registered.
 */
package org.obleria.pkidm.cvc;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import opencard.core.service.CardServiceException;

import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.CVCertificateHolder;

public class CVCSigner {

	private final SignerDTO dto;
	private final CVCertificateHolder holder;

	public CVCSigner(SignerDTO dto, CVCertificateHolder holder) {
		this.dto = dto;
		this.holder = holder;
	}

	public Long getId() {
		return dto.getId();
	}

	public byte[] getKeyId() {
		return dto.getKeyId();
	}

	public byte[] getKeyDomain() {
		return dto.getKeyDomain();
	}

	/**
	 * The provider of the token that holds the key, null if the token is not attached here.
	 */
	public SmartCardHSMProvider getProvider() {
		return PKIDMContext.getHSMService().getProvider(holder.getParent().getPath());
	}

	/**
	 * The key on its token, null if the token is not attached or does not hold the key.
	 */
	public SmartCardHSMKey getKey() {
		SmartCardHSMProvider provider = getProvider();
		return provider == null ? null : getKey(provider, true);
	}

	/**
	 * The key with the signer's key id on the token of the provider, null if absent. The key list
	 * is read from the token on each call, so refresh has no further effect here.
	 */
	public SmartCardHSMKey getKey(SmartCardHSMProvider provider, boolean refresh) {
		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
		try {
			String alias = service.getAliasForKeyId(dto.getKeyId());
			return alias == null ? null : service.getSmartCardHSMEntry(alias).getKey();
		} catch (CardServiceException e) {
			throw new ServiceRequestActionException("Key lookup failed", e);
		}
	}
}
