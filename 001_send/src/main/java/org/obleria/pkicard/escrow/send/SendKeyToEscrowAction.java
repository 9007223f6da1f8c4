/*
 * Wraps each selected key on a SmartCard-HSM and records the wrapped bytes with the export
 * certificate chain in the key escrow table. execute(provider) first runs assertReady, which
 * requires a token path, a non-empty alias list, the matching token and a verified password.
 * prepareKeyDomain then sets up the XKEKKeyDomain, generates an export key and derives the
 * key-exchange key from the escrow holder's certificate chain. sendToEscrow runs per alias, and
 * the ephemeral key is deleted afterwards even on failure. The fields content, tokenPath, aliases
 * and sourceXKD are filled by earlier steps and read by later ones, so this order is required.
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

	public static final String ACTION = "action.kess.sendtoescrow";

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
			this.context = "@" + lastSeenAt;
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
	 * As a side effect, this fills content, tokenPath and aliases, which execute's loop relies on.
	 * It returns false for a null token path or a null or empty alias list.
	 */
	public boolean preFlightCheck() {
		content = serviceRequest.getContent();
		tokenPath = content.getTokenPath();
		if (tokenPath == null) {
			return false;
		}
		// These are the aliases that EnumerateKeysAction stored in the request content.
		aliases = serviceRequest.getContent().aliases;
		if ((aliases == null) || (aliases.size() == 0)) {
			return false;
		}
		return true;
	}

	protected void assertReady(SmartCardHSMProvider provider) throws OpenCardException, CertPathBuilderException {
		if (!preFlightCheck()) {
			throw new ServiceRequestActionException("Precondition for service request not fulfilled");
		}

		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
		if (!service.getId().equals(tokenPath)) {
			throw new ServiceRequestActionException("Wrong Token presented");
		}

		try {
			// Password reference 1 must be in state VERIFIED. Card or terminal errors are logged
			// and turned into ServiceRequestActionException.
			if (provider.getSmartCardHSMCardService().getPasswordStatus(null,
					1) != CHVCardServiceWithControl.PasswordStatus.VERIFIED) {
				throw new ServiceRequestActionException("Token " + tokenPath + " is not authenticated");
			}

		} catch (CardServiceException | CardTerminalException e) {
			logger.error("Device error", e);
			throw new ServiceRequestActionException("Error while processing token " + tokenPath, e);
		}
	}

	private void prepareKeyDomain(SmartCardHSMProvider provider) {
		KeyEscrow keyEscrow = serviceRequest.getKeyEscrowHolder();

		// The escrow signer's key domain UID selects which key domain on the token is used.
		byte[] kdUID = keyEscrow.getSigner().getKeyDomain();

		sourceXKD = new XKEKKeyDomain(provider, kdUID);
		// The export key is generated first, named after the escrow holder, and only then is the
		// key-exchange key derived from the holder's certificate chain.
		sourceXKD.generateExportKey(keyEscrow.getName());
		sourceXKD.deriveXKEKWith(keyEscrow.getCertificateChain());
	}

	private void sendToEscrow(String name, Long escrowSignerId) {
		// The key is looked up by alias inside the prepared key domain.
		SmartCardHSMKey key = sourceXKD.getKey(name);

		try {
			try (Handle handle = PKIDMContext.getJDBI().open()) {
				KeyEscrowDAO escrowDAO = handle.attach(KeyEscrowDAO.class);
				/*
				 * Before wrapping the key, check if the key is already in escrow
				 */
				KeyEscrowDTO dto = escrowDAO.getKeyEscrowBySignerAndKeyId(escrowSignerId, key.getKeyId());
				// The enumeration's duplicate check may be stale by now, so a key already stored
				// for this signer is skipped without being wrapped.
				if (dto != null) {
					logger.debug("Key " + name + " already in escrow");
					return;
				}
				/*
				 * Wrap the key and store it together with the export chain
				 */
				byte[] wrappedKey = sourceXKD.wrapKey(key);
				SmartCardHSMCertificateChainTLV exportChain = sourceXKD.getEphemeralChain();

				// The record holds the signer id, key id, the alias as name, the encoded export
				// chain and the wrapped key.
				dto = new KeyEscrowDTO(null, escrowSignerId, key.getKeyId(), name, exportChain.getBytes(), wrappedKey);
				escrowDAO.create(dto);
			}
		} catch (Exception e) {
			// Any failure, database errors included, aborts the caller's alias loop. Keys stored
			// before the failure stay stored, and the finally block in execute still deletes the
			// ephemeral key.
			logger.error("Send key to escrow failed", e);
			throw new ServiceRequestActionException("Send key to escrow failed", e);
		}

	}

	@Override
	public JSONActionResult execute() {
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		if (lastSeenAt == null) {
			return this.getStatus();
		}
		return execute(serviceRequest.getContent().getTokenPath());
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			// check preconditions for running this action
			assertReady(provider);

			prepareKeyDomain(provider);

			// The signer id is read once and used as the lookup and storage key for every alias.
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

			// The life cycle is set only after every alias has been processed, so a failure leaves
			// it unchanged.
			serviceRequest.setLifeCycle(11);

		} catch (ServiceRequestActionException srae) {
			throw srae;
		} catch (Exception e) {
			// Other exceptions are wrapped with their message and cause, while
			// ServiceRequestActionException passes through unchanged.
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}

}
