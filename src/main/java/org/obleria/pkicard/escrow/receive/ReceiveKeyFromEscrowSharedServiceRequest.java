/*
 * Service request for receiving keys from escrow. It lazily loads and caches the trust center, the
 * key escrow holder and the typed content view. getActionFor maps action names to the save,
 * generate-exchange-key, rewrap and receive actions that operate on this request. It also reports
 * the backend a token is connected to, from the token table, and decodes the exchange chain stored
 * as hex in the content.
 */
package org.obleria.pkicard.escrow.receive;

import de.cardcontact.tlv.HexString;
import de.cardcontact.tlv.TLVEncodingException;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkicard.escrow.SmartCardHSMCertificateChainTLV;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.RoleDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.obleria.pkidm.subject.TrustCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveKeyFromEscrowSharedServiceRequest extends ServiceRequestBase {
	public static final String PROCESS = "ReceiveKeyFromEscrow";
	private final Logger logger = LoggerFactory.getLogger(ReceiveKeyFromEscrowSharedServiceRequest.class);

	private TrustCenter trustCenter;
	private KeyEscrow keyEscrowHolder;
	private ReceiveKeyFromEscrowContent content;

	public ReceiveKeyFromEscrowSharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	/**
	 * Looked up once by recipient id and then reused for the life of this object.
	 */
	public TrustCenter getTrustCenter() {
		if (trustCenter == null) {
			trustCenter = PKIDMContext.getSubjectFactoryRegistry().getById(getRecipientId(), TrustCenter.class);
		}
		return trustCenter;
	}

	/**
	 * Loaded once from the holder whose id is stored in the content; the database handle is closed
	 * by try-with-resources.
	 */
	public KeyEscrow getKeyEscrowHolder() {
		if (keyEscrowHolder == null) {
			try (Handle handle = PKIDMContext.getJDBI().open()) {
				HolderDAO dao = handle.attach(HolderDAO.class);
				HolderDTO holder = dao.getHolder(getContent().keyEscrowHolderId);

				keyEscrowHolder = new KeyEscrow(holder);
			}
		}
		return keyEscrowHolder;
	}

	/**
	 * True only when an assignment row exists for this request's userId and the given role.
	 */
	public boolean hasRole(Long roleId) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			RoleDAO dao = handle.attach(RoleDAO.class);
			AssignedRoleDTO roleAssignment = dao.getAssignedRole(userId, roleId);
			return roleAssignment != null;
		}
	}

	public boolean isCAOfficer() {
		return hasRole(getTrustCenter().getCaRoleId());
	}

	/**
	 * Sets the request's role to the trust center's CA role, so the request goes to holders of
	 * that role.
	 */
	public void assignToCAOfficer() {
		setRoleId(getTrustCenter().getCaRoleId());
	}

	@Override
	public ReceiveKeyFromEscrowContent getContent() {
		if (content == null) {
			content = getContentView(ReceiveKeyFromEscrowContent.class);
		}
		return content;
	}

	/**
	 * Uses the receiver token path from the content; callers treat null as offline.
	 */
	public String getBackendReceiverConnectedTo() {
		return getBackendConnectedTo(getContent().getTokenPath());
	}

	/**
	 * Any failure while resolving the escrow token path or looking it up is logged and rethrown as
	 * a ServiceRequestActionException.
	 */
	public String getBackendEscrowConnectedTo() {
		try {
			return getBackendConnectedTo(getKeyEscrowHolder().getTokenPath());
		} catch (Exception e) {
			logger.error("Failed to deterine the escrow token path", e);
			throw new ServiceRequestActionException("Failed to deterine the escrow token path", e);
		}
	}

	/**
	 * Returns null when the token row is marked offline (online equals 0); otherwise it returns
	 * the stored last-seen location, which the actions put after "@" as their context.
	 */
	public String getBackendConnectedTo(String tokenPath) {
		Jdbi jdbi = PKIDMContext.getJDBI();

		try (Handle handle = jdbi.open()) {
			TokenDAO dao = handle.attach(TokenDAO.class);
			TokenDTO dto = dao.getToken(tokenPath);
			if (dto.getOnline().longValue() == 0L) {
				return null;
			}

			return dto.getLastSeenAt();
		}
	}

	/**
	 * Names must match exactly; an unknown action name yields null rather than an exception.
	 */
	public ServiceRequestAction getActionFor(JSONAction action) {
		if (action.action.equals("action.save")) {
			return new ServiceRequestSaveAction(this);
		}

		if (action.action.equals(GenerateExchangeKeyAction.ACTION)) {
			return new GenerateExchangeKeyAction(this);
		}

		if (action.action.equals(RewrapKeyForReceiverAction.ACTION)) {
			return new RewrapKeyForReceiverAction(this);
		}

		if (action.action.equals(ReceiveKeyFromEscrowAction.ACTION)) {
			return new ReceiveKeyFromEscrowAction(this);
		}

		return null;
	}

	/**
	 * Expects the hex string written by GenerateExchangeKeyAction; TLV decoding errors are logged
	 * and wrapped.
	 */
	public SmartCardHSMCertificateChainTLV getExchangeChain() {
		try {
			return new SmartCardHSMCertificateChainTLV(HexString.parseHexString(getContent().exchangeChainTLV));
		} catch (TLVEncodingException e) {
			logger.error("Invalid exchange certificate chain", e);
			throw new ServiceRequestActionException("Invalid exchange certificate chain", e);
		}
	}

}
