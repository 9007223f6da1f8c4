/*
 * Stands in for the host server: a holder of card verifiable certificates, in the tree of holders
 * below a root.
 */
package org.obleria.pkidm.holder;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;

import java.security.cert.CertificateException;
import java.util.LinkedList;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.cvc.CVCSigner;

public class CVCertificateHolder {

	protected final HolderDTO dto;

	public CVCertificateHolder(HolderDTO dto) {
		this.dto = dto;
	}

	public Long getId() {
		return dto.getId();
	}

	public String getName() {
		return dto.getName();
	}

	/**
	 * The parent holder, null for a root holder.
	 */
	public CVCertificateHolder getParent() {
		if (dto.getParentId() == null) {
			return null;
		}
		try (Handle h = PKIDMContext.getJDBI().open()) {
			return new CVCertificateHolder(h.attach(HolderDAO.class).getHolder(dto.getParentId()));
		}
	}

	/**
	 * The names from the root down to this holder, as "/root/.../name".
	 */
	public String getPath() {
		CVCertificateHolder parent = getParent();
		return (parent == null ? "" : parent.getPath()) + "/" + getName();
	}

	/**
	 * The holder's current certificate, then those of its parents while they have one.
	 */
	public LinkedList<CardVerifiableCertificate> getCertificateChain() {
		LinkedList<CardVerifiableCertificate> chain = new LinkedList<>();
		try (Handle h = PKIDMContext.getJDBI().open()) {
			CertificateDAO cdao = h.attach(CertificateDAO.class);
			for (CVCertificateHolder holder = this; (holder != null) && (holder.dto.getCertId() != null); holder = holder.getParent()) {
				chain.add(new CardVerifiableCertificate(cdao.getCertificate(holder.dto.getCertId()).getBytes()));
			}
		} catch (CertificateException e) {
			throw new ServiceRequestActionException("Invalid certificate stored for " + getName(), e);
		}
		return chain;
	}

	public int countSigner() {
		return dto.getSignerNo().intValue();
	}

	/**
	 * The holder's newest signer, null if it has none.
	 */
	public CVCSigner getSigner() {
		try (Handle h = PKIDMContext.getJDBI().open()) {
			SignerDTO signer = h.attach(SignerDAO.class).getNewestSigner(getId());
			return signer == null ? null : new CVCSigner(signer, this);
		}
	}

	public CertificateDTO storeCertificate(CardVerifiableCertificate cert, boolean current, Long serviceRequestId) {
		try (Handle h = PKIDMContext.getJDBI().open()) {
			CertificateDAO cdao = h.attach(CertificateDAO.class);
			long certId = cdao.create(getId(), cert.getEncoded(), serviceRequestId);
			if (current) {
				h.attach(HolderDAO.class).updateCertId(certId, getId());
				dto.setCertId(certId);
			}
			return cdao.getCertificate(certId);
		}
	}
}
