/*
 * Stands in for the host server: helpers for card verifiable certificates.
 */
package org.obleria.pkidm.cvc;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;

import java.security.GeneralSecurityException;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.CVCertificateHolder;

public class CVCTools {

	/**
	 * Store the certificate as the current one of the holder named by its CHR below the parent.
	 * The holder is created if missing.
	 */
	public static CertificateDTO importCertificate(CardVerifiableCertificate cert, Long parentHolderId, String type) {
		String name = cert.getCertificateHolderReference().getHolder();
		HolderDTO holder;
		try (Handle h = PKIDMContext.getJDBI().open()) {
			HolderDAO hdao = h.attach(HolderDAO.class);
			Long id = hdao.getHolderId(1, parentHolderId, name);
			if (id != null) {
				holder = hdao.getHolder(id);
			} else {
				holder = new HolderDTO();
				holder.setParentId(parentHolderId);
				holder.setCertificateType(1);
				holder.setName(name);
				holder.setType(type);
				holder = hdao.create(holder);
			}
		}
		return new CVCertificateHolder(holder).storeCertificate(cert, true, null);
	}

	/**
	 * Each certificate must verify with the public key of the next one in the list.
	 */
	public static void validateChain(List<CardVerifiableCertificate> chain) throws GeneralSecurityException {
		for (int i = 0; i + 1 < chain.size(); i++) {
			chain.get(i).verify(chain.get(i + 1).getPublicKey());
		}
	}
}
