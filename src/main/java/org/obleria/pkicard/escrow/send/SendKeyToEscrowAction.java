/*
 * Wraps the selected keys from a token and stores each one as an escrow record. It first checks
 * that the token is the one requested and that password 1 is verified. It then creates an
 * ephemeral export key in the escrow signer's key domain and derives a wrapping key with the
 * escrow holder's certificate chain. For each alias not yet escrowed, it stores the wrapped blob
 * together with the export key's certificate chain. preFlightCheck fills content, tokenPath and
 * aliases, which assertReady, prepareKeyDomain and execute(provider) use in that order; the export
 * key is deleted when the loop ends.
 */
package org.obleria.pkicard.escrow.send;

import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.cert.CertPathBuilderException;
import java.util.List;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkicard.escrow.SmartCardHSMCertificateChainTLV;
import org.obleria.pkicard.escrow.XKEKKeyDomain;
import org.obleria.pkidb.dao.KeyEscrowDAO;
import org.obleria.pkidb.dto.KeyEscrowDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONActionResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendKeyToEscrowAction extends ServiceRequestSmartCardHSMAction {

	private final Logger logger = LoggerFactory.getLogger(SendKeyToEscrowAction.class);

	public final static String ACTION = "action.kess.sendtoescrow";

	private SendKeyToEscrowSharedServiceRequest serviceRequest;

	private XKEKKeyDomain sourceXKD;

	private SendKeyToEscrowContent content;

	private String tokenPath;
	private List<String> aliases;
	
	public SendKeyToEscrowAction(SendKeyToEscrowSharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
		this.serviceRequest = serviceRequest;
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		if (lastSeenAt != null) {
			context = "@" + lastSeenAt;
		}
	}

	public String getKey() {
		return ACTION;
	}

	@Override
	public SendKeyToEscrowSharedServiceRequest getServiceRequest() {
		return serviceRequest;
	}

	
	/**
	 * Returns false when the content has no token path or when aliases is null or empty.
	 */
	public boolean preFlightCheck() {
		content = serviceRequest.getContent();
		tokenPath = content.getTokenPath();
		if (tokenPath == null) {
			return false;
		}
		aliases = serviceRequest.getContent().aliases;
		if (aliases == null || aliases.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Check if we are (almost) ready for operation
	 * 
	 * @throws ServiceRequestActionException
	 */
	protected void assertReady(SmartCardHSMProvider provider) throws OpenCardException, CertPathBuilderException {
		if (!preFlightCheck()) {
			throw new ServiceRequestActionException("Precondition for service request not fulfilled");
		}

		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
		// This check sits outside the try block, so device errors here propagate as declared
		// exceptions and are wrapped in execute(provider).
		if (!service.getId().equals(tokenPath)) {
			throw new ServiceRequestActionException("Wrong Token presented");
		}

		try {
			if (provider.getSmartCardHSMCardService().getPasswordStatus(null, 1) != CHVCardServiceWithControl.PasswordStatus.VERIFIED) {
				throw new ServiceRequestActionException("Token " + tokenPath  + " is not authenticated");
			}
		} catch (CardServiceException | CardTerminalException e) {
			logger.error("Device error", e);
			throw new ServiceRequestActionException("Error while processing token " + tokenPath, e);
		}
	}

	private void prepareKeyDomain(SmartCardHSMProvider provider) {
		KeyEscrow keyEscrow = serviceRequest.getKeyEscrowHolder();
		byte kdUID[] = keyEscrow.getSigner().getKeyDomain();
		sourceXKD = new XKEKKeyDomain(provider, kdUID);
		// The export key must exist before deriveXKEKWith, which pairs it with the escrow holder's
		// chain; sendToEscrow later wraps every key with the result.
		sourceXKD.generateExportKey(keyEscrow.getName());
		sourceXKD.deriveXKEKWith(keyEscrow.getCertificateChain());
	}

	/**
	 * Send key to escrow server
	 * 
	 * @param name
	 * @throws ServiceRequestActionException
	 */

	private void sendToEscrow(String name, Long escrowSignerId) {

		// The alias is looked up in the source key domain, so only keys of the signer's domain can
		// be found.
		SmartCardHSMKey key = sourceXKD.getKey(name);
		
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			KeyEscrowDAO escrowDAO = handle.attach(KeyEscrowDAO.class);

			// Check if already in escrow, if so, ignore
			KeyEscrowDTO dto = escrowDAO.getKeyEscrowBySignerAndKeyId(escrowSignerId, key.getKeyId());
			// An existing record for this signer and key id is skipped silently, so a rerun with
			// the same aliases adds no duplicates.
			if (dto != null) {
				logger.debug("Key " + name + " already in escrow");
				return;
			}
			
			byte[] wrappedKey = sourceXKD.wrapKey(key);
			SmartCardHSMCertificateChainTLV exportChain = sourceXKD.getEphemeralChain();

			// The stored export chain and wrapped blob are what the receiving side later uses to
			// derive the matching key and unwrap this blob.
			dto = new KeyEscrowDTO(null, escrowSignerId, key.getKeyId(), name, exportChain.getBytes(), wrappedKey);
			escrowDAO.create(dto);
		} catch (Exception e) {
			// Any error, including a database error, is wrapped; it stops the loop in
			// execute(provider) for the remaining aliases.
			logger.error("Send key to escrow failed", e);
			throw new ServiceRequestActionException("Send key to escrow failed", e);
		}
	}

	/**
	 * Execute send to escrow
	 */

	@Override
	public JSONActionResult execute() {
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		if (lastSeenAt == null) {
			return getStatus();
		}
		return execute(serviceRequest.getContent().getTokenPath());
	}

	/**
	 * Execute send to escrow with provided SmartCardHSMProvider.
	 */
	
	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			assertReady(provider);
			
			prepareKeyDomain(provider);
			
			Long escrowSignerId = serviceRequest.getKeyEscrowHolder().getSigner().getId();
			
			// The export key is deleted after the last alias, also when one of them fails.
			try {
				for (String alias : aliases) {
					sendToEscrow(alias, escrowSignerId);
				}
			} finally {
				sourceXKD.deleteEphemeralKey();
			}
						
			serviceRequest.setStatusInfo("Send to escrow");
			// This status and life-cycle value are set only after every alias has been handled
			// without an exception.
			serviceRequest.setLifeCycle(11);

			// We don't know who is prepared for further processing
			serviceRequest.setRoleId(null);

		} catch (ServiceRequestActionException srae) {
			throw srae;
		} catch (Exception e) {
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}	

}
