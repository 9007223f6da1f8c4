/*
 * Moves escrowed keys to a receiving token. On the authenticated escrow token, each listed escrow
 * record's key is taken from the escrow key domain, or is unwrapped from its stored blob, and is
 * then wrapped again under a key derived with the receiver's exchange certificate chain.
 * execute(provider) runs assertReady first, which sets tokenPath, keyDomain, escrowKeyId,
 * keysToImport and escrowXKD; processKeyEscrow and rewrapForReceiver rely on that state. When the
 * receiver is the escrow token itself, nothing is rewrapped, imported keys stay on the token and
 * the exchange key is deleted.
 */
package org.obleria.pkicard.escrow.receive;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;
import de.cardcontact.tlv.TLVEncodingException;

import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import opencard.core.OpenCardException;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkicard.escrow.SmartCardHSMCertificateChainTLV;
import org.obleria.pkicard.escrow.XKEKKeyDomain;
import org.obleria.pkidb.dao.KeyEscrowDAO;
import org.obleria.pkidb.dto.KeyEscrowDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.cvc.CVCSigner;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RewrapKeyForReceiverAction extends ServiceRequestSmartCardHSMAction {

	private final Logger logger = LoggerFactory.getLogger(RewrapKeyForReceiverAction.class);

	public final static String ACTION = "action.kess.rewrapforreceiver";

	private ReceiveKeyFromEscrowSharedServiceRequest serviceRequest;
	
	private XKEKKeyDomain escrowXKD;
	private List<Long> keysToImport;

	private String tokenPath;

	private byte keyDomain[];

	private byte escrowKeyId[];

	public RewrapKeyForReceiverAction(ReceiveKeyFromEscrowSharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
		this.serviceRequest = serviceRequest;
		// The backend the escrow holder was last connected to is stored in the inherited context
		// field with an "@" prefix; execute() checks the same value before doing any card work.
		String lastSeenAt = serviceRequest.getBackendEscrowConnectedTo();
		if (lastSeenAt != null) {
			context = "@" + lastSeenAt;
		}
	}

	public String getKey() {
		return ACTION;
	}

	@Override
	public ServiceRequest getServiceRequest() {
		return serviceRequest;
	}

	/**
	 * Returns false instead of throwing when the token path lookup raises any exception, when the
	 * holder has no signer or when keysToImport is null or empty. A true result leaves tokenPath,
	 * keyDomain, escrowKeyId and keysToImport set for assertReady and execute(provider).
	 */
	public boolean preFlightCheck() {
		try {
			tokenPath = serviceRequest.getKeyEscrowHolder().getTokenPath();
		} catch (Exception e) {
			return false;
		}
		
		CVCSigner signer = serviceRequest.getKeyEscrowHolder().getSigner();
		if (signer == null) {
			return false;
		}
		keyDomain = signer.getKeyDomain();
		escrowKeyId = signer.getKeyId();
		
		keysToImport = serviceRequest.getContent().keysToImport;
		if (keysToImport == null || keysToImport.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Check if we are (almost) ready for operation
	 * 
	 * @throws ServiceRequestActionException
	 */

	protected void assertReady(SmartCardHSMProvider provider) {
		if (!preFlightCheck()) {
			throw new ServiceRequestActionException("Precondition for service request not fulfilled");
		}

		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();

		try {
			// The presented card must be the escrow holder's token, matched by comparing its id
			// with tokenPath from preFlightCheck.
			if (!service.getId().equals(tokenPath)) {
				throw new ServiceRequestActionException("Wrong Token presented");
			}
			// Password 1 must already be in VERIFIED status, because this action never presents a
			// PIN itself.
			if (service.getPasswordStatus(null, 1) != CHVCardServiceWithControl.PasswordStatus.VERIFIED) {
				throw new ServiceRequestActionException("Escrow Token " + serviceRequest.getKeyEscrowHolder().getName() + " is not authenticated");
			}
		} catch (OpenCardException | CertPathBuilderException e) {
			logger.error("Device error", e);
			throw new ServiceRequestActionException("Error while processing token " + tokenPath, e);
		}

		// The signer's key domain UID selects the domain, and the signer's key id selects the
		// escrow key within it.
		escrowXKD = new XKEKKeyDomain(provider, keyDomain);
		SmartCardHSMPrivateKey escrowKey = (SmartCardHSMPrivateKey) escrowXKD.getKey(escrowKeyId);
		if (escrowKey == null) {
			throw new ServiceRequestActionException("Escrow key not found");
		}
		// The escrow key becomes escrowXKD's ephemeral key before any deriveXKEKWith call in
		// processKeyEscrow or rewrapForReceiver.
		escrowXKD.setEphemeralKey(escrowKey);
	}

	private boolean isEscrowTokenReceiver() {
		// True when the token named in the request content is the escrow token itself, so the keys
		// only need to arrive there.
		return serviceRequest.getContent().getTokenPath().equals(tokenPath);
	}

	/**
	 * Uses the key with the record's key id as is if the escrow domain already holds it. Otherwise
	 * the stored export chain derives the wrapping key, the stored blob is unwrapped onto the
	 * token, and that copy is marked for deletion once it has been rewrapped. Only TLV encoding
	 * errors are converted here; all other errors reach execute(provider).
	 */
	private void processKeyEscrow(Long id, boolean receiveOnEscrowToken) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			KeyEscrowDAO escrowDAO = handle.attach(KeyEscrowDAO.class);
			KeyEscrowDTO dto = escrowDAO.getKeyEscrow(id);
			SmartCardHSMKey targetKey = escrowXKD.getKey(dto.getKeyId());
			boolean deleteAfterWrap = false;
			if (targetKey == null) {
				// Import key from escrow
				deleteAfterWrap = true;
				SmartCardHSMCertificateChainTLV chain = new SmartCardHSMCertificateChainTLV(dto.getExportCertificateChain());
				// Derivation must come before unwrapKey, so that the blob is unwrapped with the
				// key matching the sender's export chain.
				escrowXKD.deriveXKEKWith(chain);
				targetKey = escrowXKD.unwrapKey(dto.getKeyblob());
			}
			// When receiving on the escrow token, an unwrapped key is neither rewrapped nor
			// deleted, so it stays on the token.
			if (!receiveOnEscrowToken) {
				rewrapForReceiver(targetKey, deleteAfterWrap);				
			}
		} catch (TLVEncodingException e) {
			logger.error("Rewrapping key failed", e);
			throw new ServiceRequestActionException("Rewrapping key failed", e);
		}
	}

	/**
	 * Wrap the key for the receiver's exchange key and add the hex encoded blob to the content
	 */

	private void rewrapForReceiver(SmartCardHSMKey targetKey, boolean deleteAfterWrap) {
		SmartCardHSMCertificateChainTLV exchangeChain = serviceRequest.getExchangeChain();
		// The exchange chain is derived again for every key, because processKeyEscrow may have
		// derived with an export chain just before.
		escrowXKD.deriveXKEKWith(exchangeChain);		
		byte[] wrappedKey = escrowXKD.wrapKey(targetKey);
		// Blobs are appended in the order of keysToImport, so blob i belongs to id i. The list is
		// created on first use in each run.
		if (serviceRequest.getContent().keyblobs == null) {
			serviceRequest.getContent().keyblobs = new ArrayList<String>(serviceRequest.getContent().keysToImport.size());
		}
		serviceRequest.getContent().keyblobs.add(HexString.hexifyByteArray(wrappedKey));
		
		// Only a key unwrapped in processKeyEscrow is removed; keys the domain already held
		// remain.
		if (deleteAfterWrap) {
			escrowXKD.deleteKey(targetKey);
		}
	}
	
	/**
	 * Delete the exchange key
	 */

	private void deleteExchangeKey() {
		try {
			SmartCardHSMCertificateChainTLV exchangeChain = serviceRequest.getExchangeChain();
			CardVerifiableCertificate exchangeCert = exchangeChain.getCertificate();
			
			// The exchange key is located by the subject public key identifier of the exchange
			// certificate; if no such key exists, nothing happens.
			SmartCardHSMPrivateKey exchangeKey = (SmartCardHSMPrivateKey) escrowXKD.getKey(exchangeCert.getSubjectPublicKeyIdentifier());
			if (exchangeKey != null) {
				escrowXKD.deleteKey(exchangeKey);
			}
		} catch (TLVEncodingException | CertificateException e) {
			logger.error("Invalid encoding", e);
			throw new ServiceRequestActionException("Invalid encoding", e);
		}
	}

	@Override
	public JSONActionResult execute() {
		String lastSeenAt = serviceRequest.getBackendEscrowConnectedTo();
		// While no backend escrow connection is recorded, only the current status is returned and
		// no card is used.
		if (lastSeenAt == null) {
			return getStatus();
		}

		try {
			tokenPath = serviceRequest.getKeyEscrowHolder().getTokenPath();
		} catch (Exception e) {
			// A failed token path lookup surfaces as ServiceRequestActionException with the same
			// message.
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
		
		return execute(tokenPath);
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		
		try {
			assertReady(provider);

			/**
			 * Rewrap keys for receipt by a third party
			 */
			boolean receiveOnEscrowToken = isEscrowTokenReceiver();
			
			// A failure on one id stops the rest. Blobs already added for earlier ids stay in the
			// content until the next run, which starts the list again.
			serviceRequest.getContent().keyblobs = null;
			for (Long id : keysToImport) {
				processKeyEscrow(id, receiveOnEscrowToken);
			}
			
			/**
			 * Delete exchange key if requested to receive on the escrow token
			 */
			if (receiveOnEscrowToken) {
				// The two outcomes set different status texts and life-cycle values.
				deleteExchangeKey();
				serviceRequest.setStatusInfo("Received key on escrow");
				serviceRequest.setLifeCycle(11);
			} else {
				serviceRequest.setStatusInfo("Rewrapped for receiver");
				serviceRequest.setLifeCycle(6);
			}

			// We don't know who is prepared for further processing
			serviceRequest.setRoleId(null);
		} catch (ServiceRequestActionException srae) {
			// Exceptions that are already ServiceRequestActionException pass through unchanged;
			// any other exception is wrapped with its message.
			throw srae;
		} catch (Exception e) {
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}	


}
