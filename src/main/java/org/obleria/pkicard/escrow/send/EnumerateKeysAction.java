/*
 * Sorts the keys on the request's token into two alias lists stored in the request content. One
 * holds the keys that pass every filter and have no escrow record under the escrow holder's
 * signer; the other holds the keys that already have such a record. execute() only returns the
 * status until a backend connection is recorded, and otherwise hands over the content's token
 * path. execute(provider) checks the token and then walks every alias on it.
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

/**
 * Enumerate all key handles on an smart card HSM card with a key suitable for
 * escrowing, e.g. it is a member of the selected key domain, it has no use
 * counter and is compatible with key exchange.
 */

public class EnumerateKeysAction extends ServiceRequestSmartCardHSMAction {

	public final static String ACTION = "action.kess.enumeratekeys";

	private final Logger logger = LoggerFactory.getLogger(EnumerateKeysAction.class);

	private SendKeyToEscrowSharedServiceRequest serviceRequest;

	public EnumerateKeysAction(SendKeyToEscrowSharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
		this.serviceRequest = serviceRequest;
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		if (lastSeenAt != null) {
			context = "@" + lastSeenAt;
		}
	}

	@Override
	public JSONActionResult execute() {
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		if (lastSeenAt == null) {
			return getStatus();
		}
		return execute(serviceRequest.getContent().getTokenPath());
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			SmartCardHSMCardService service = provider.getSmartCardHSMCardService();

			if (!service.getId().equals(serviceRequest.getContent().getTokenPath())) {
				throw new ServiceRequestActionException("Wrong Token presented");
			}
			
			// The signer supplies both the key domain UID for the domain filter and the signer id
			// for the escrow lookup.
			CVCSigner escrowSigner = serviceRequest.getKeyEscrowHolder().getSigner();
			
			LinkedList<String> result = new LinkedList<String>();
			LinkedList<String> escrowedAliases = new LinkedList<String>();

			for (String alias : service.getAliases()) {

				SmartCardHSMEntry entry = service.getSmartCardHSMEntry(alias);
				SmartCardHSMKey key = entry.getKey();
				

				if (key == null) {
					logger.debug("Key " + alias + " not found");
					continue;
				}
				
				KeyDomain kd = key.getKeyDomain();
				if (kd == null) {
					logger.debug("Key " + alias +  " is not member of the key domain");
					continue;
				}
				
				// Key domain UIDs are compared byte by byte; a key in a different domain cannot be
				// wrapped by this domain's export key.
				if (!Arrays.equals(escrowSigner.getKeyDomain(), key.getKeyDomain().getKeyDomainUID())) {
					logger.debug("Key " + alias + " is member of another key domain");
					continue;
				}
				
				if (key.hasKeyUseCounter()) {
					logger.debug("Key " + alias + " has a use counter");
					continue;
				}
				
				// No algorithm list means any algorithm allowed
				byte[] algorithmList = key.getAlgorithms();
				if (algorithmList != null) {
					int i;
					for (i = 0; i < algorithmList.length; i++) {
						// The mask is needed because Java bytes are signed: 0x92 is read as -110,
						// which would never equal the int 0x92 (146). For a three-byte list with
						// 0x92 at index 1, the loop breaks with i = 1 and the key is kept; with no
						// 0x92, i ends at 3, equals the length, and the key is skipped.
						if ((algorithmList[i] & 0xff) == 0x92) {
							// Found WRAP algorithm
							break;
						}
					}
					if (i >= algorithmList.length) {
						logger.debug("WRAP Key is not in the algorithm list for key " + alias);
						continue;
					}
				}
				
				// check if already in escrow

				try (Handle handle = PKIDMContext.getJDBI().open()) {
					KeyEscrowDAO dao = handle.attach(KeyEscrowDAO.class);
					KeyEscrowDTO dto = dao.getKeyEscrowBySignerAndKeyId(escrowSigner.getId(), key.getKeyId());
					
					if (dto != null) {
						logger.debug("Key " + dto.getName() + " already in escrow");
						escrowedAliases.add(alias);
					} else {
						result.add(alias);
					}
				}
			}
						
			// Both lists replace any earlier values, and either may be empty.
			serviceRequest.getContent().aliases = result;
			serviceRequest.getContent().escrowedAliases = escrowedAliases;
			serviceRequest.setStatusInfo("Keys enumerated");

		} catch (ServiceRequestActionException srae) {
			throw srae;
		} catch (Exception e) {
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}

}
