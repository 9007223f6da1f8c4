/*
 * Stands in for the host server: imports the device certificate chain of a SmartCard-HSM token
 * and records where the token is connected.
 */
package org.obleria.pkidm.cvc.importer;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

import java.security.cert.CertPathBuilderException;

import opencard.core.OpenCardException;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.cvc.CVCTools;

public class SCHSMTokenCertificateImporter {

	private final String backend;

	/**
	 * @param backend The server instance the token is connected to
	 */
	public SCHSMTokenCertificateImporter(String backend) {
		this.backend = backend;
	}

	/**
	 * Store, where missing, the root holder named by the DICA's CAR, the DICA and the device holder
	 * with their certificates, and mark the token online at the backend.
	 */
	public void importDeviceChain(SmartCardHSMCardService service) throws OpenCardException, CertPathBuilderException {
		CardVerifiableCertificate[] chain = service.getCertificateChain();
		try (Handle h = PKIDMContext.getJDBI().open()) {
			HolderDAO hdao = h.attach(HolderDAO.class);
			String rootName = chain[1].getCertificationAuthorityReference().getHolder();
			Long rootId = hdao.getRootHolderId(1, rootName);
			if (rootId == null) {
				HolderDTO root = new HolderDTO();
				root.setName(rootName);
				root.setCertificateType(1);
				rootId = hdao.create(root).getId();
			}
			Long dicaId = importCertificate(hdao, chain[1], rootId, "DICA");
			importCertificate(hdao, chain[0], dicaId, null);
			h.attach(TokenDAO.class).markOnline(service.getId(), backend);
		}
	}

	private Long importCertificate(HolderDAO hdao, CardVerifiableCertificate cert, Long parentId, String type) {
		Long id = hdao.getHolderId(1, parentId, cert.getCertificateHolderReference().getHolder());
		if (id == null) {
			id = CVCTools.importCertificate(cert, parentId, type).getHolderId();
		}
		return id;
	}
}
