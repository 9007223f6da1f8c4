/*
 * Finds the keys on a SmartCard-HSM token that may still be sent to escrow, and stores their
 * aliases in the request content for SendKeyToEscrowAction to read. execute() only reaches the
 * token when the request already has a backend connection. execute(provider) checks that the
 * presented token is the requested one. It then filters every alias by key presence, by key domain
 * match with the escrow signer, by the absence of a use counter and by the algorithm list. It
 * finally drops any key already recorded in the escrow table for that signer.
 */
package org.obleria.pkicard.escrow.send;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMEntry;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.Arrays;
import java.util.LinkedList;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidb.dao.KeyEscrowDAO;
import org.obleria.pkidb.dto.KeyEscrowDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.cvc.CVCSigner;
import org.obleria.pkidm.json.JSONActionResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumerateKeysAction extends ServiceRequestSmartCardHSMAction {

	private final Logger logger = LoggerFactory.getLogger(EnumerateKeysAction.class);

	public static final String ACTION = "action.kess.enumeratekeys";

	private SendKeyToEscrowSharedServiceRequest serviceRequest;

	public EnumerateKeysAction(SendKeyToEscrowSharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
		this.serviceRequest = serviceRequest;
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		if (lastSeenAt != null) {
			// The context tag is the backend name after an "@", and it is set only when the
			// request already knows its backend.
			this.context = "@" + lastSeenAt;
		}
	}

	@Override
	public JSONActionResult execute() {
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		// With no backend connection, the token is not touched and only the current status is
		// returned.
		if (lastSeenAt == null) {
			return this.getStatus();
		}
		return execute(serviceRequest.getContent().getTokenPath());
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
			// A card other than the one named by the request's token path is rejected before any
			// alias is read.
			if (!service.getId().equals(serviceRequest.getContent().getTokenPath())) {
				throw new ServiceRequestActionException("Wrong Token presented");
			}
			CVCSigner escrowSigner = serviceRequest.getKeyEscrowHolder().getSigner();

			LinkedList<String> result = new LinkedList<String>();

			for (String alias : service.getAliases()) {
				SmartCardHSMEntry entry = service.getSmartCardHSMEntry(alias);

				SmartCardHSMKey key = entry.getKey();
				if (key == null) {
					logger.debug("Key " + alias + " not found");
					continue;
				}
				KeyDomain kd = key.getKeyDomain();
				if (kd == null) {
					logger.debug("Key " + alias + " is not member of the key domain");
					continue;
				}
				// The byte arrays are compared by content, so the key's domain UID must equal the
				// escrow signer's key domain byte for byte.
				if (!Arrays.equals(escrowSigner.getKeyDomain(), key.getKeyDomain().getKeyDomainUID())) {
					logger.debug("Key " + alias + " is member of another key domain");
					continue;
				}
				if (key.hasKeyUseCounter()) {
					logger.debug("Key " + alias + " has a use counter");
					continue;
				}
				byte[] algorithmList = key.getAlgorithms();
				if (algorithmList != null) {
					int i;
					// This is a linear scan for the byte 0x92, masked with 0xff because Java bytes
					// are signed. For {0x91, 0x92} it breaks at i=1 and the key is kept. For
					// {0x91} it ends with i=1, equal to the length, and the key is skipped. A null
					// list skips the check entirely.
					for (i = 0; i < algorithmList.length; i++) {
						if ((algorithmList[i] & 0xff) == 0x92) {
							break;
						}
					}
					if (i >= algorithmList.length) {
						logger.debug("WRAP Key is not in the algorithm list for key " + alias);
						continue;
					}
				}

				/*
				 * Check if this key is already in escrow
				 */
				try (Handle handle = PKIDMContext.getJDBI().open()) {
					KeyEscrowDAO dao = handle.attach(KeyEscrowDAO.class);

					// A fresh handle is opened per alias, and the continue below still closes it
					// through try-with-resources.
					KeyEscrowDTO dto = dao.getKeyEscrowBySignerAndKeyId(escrowSigner.getId(), key.getKeyId());
					if (dto != null) {
						logger.debug("Key " + dto.getName() + " already in escrow");
						continue;
					}
				}

				result.add(alias);
			}

			// The whole alias list is replaced and may be empty, which later makes
			// SendKeyToEscrowAction.preFlightCheck return false.
			serviceRequest.getContent().aliases = result;

			serviceRequest.setStatusInfo("Keys enumerated");

		} catch (ServiceRequestActionException srae) {
			// This is rethrown as is, so its message is not wrapped a second time by the generic
			// catch below.
			throw srae;
		} catch (Exception e) {
			// Any other failure is wrapped, keeping its message and cause.
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}

}
