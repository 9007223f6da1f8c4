/*
 * Reads the key domains from the connected SmartCard-HSM and stores them in the request content,
 * so that a key domain can later be chosen by index. If the request knows the backend it is
 * connected to, the action's context becomes "@" followed by that backend. Without a backend,
 * execute only returns the current status and does not use the token. With a provider, the
 * presented token's id must equal the request's token path before any key domains are read.
 */
package org.obleria.pkicard.groupsigner;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.List;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.json.JSONActionResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumerateKeyDomains extends ServiceRequestSmartCardHSMAction {
	public static final String ACTION = "action.kess.enumeratekeydomains";
	private final Logger logger = LoggerFactory.getLogger(EnumerateKeyDomains.class);
	private CreateGroupSharedServiceRequest serviceRequest;

	public EnumerateKeyDomains(CreateGroupSharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
		this.serviceRequest = serviceRequest;
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		// Without a known backend the context is left unchanged.
		if (lastSeenAt != null)
			context = "@" + lastSeenAt;
	}

	@Override
	public JSONActionResult execute() {
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		if (lastSeenAt == null)
			return (getStatus());
		return (execute(serviceRequest.getTokenPath()));
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
			// Reading from a different token than the one named in the request is refused.
			if (!service.getId().equals(serviceRequest.getTokenPath()))
				throw new ServiceRequestActionException("Wrong Token presented");
			byte[] defaultKDUID = service.getDefaultKeyDomainUID();
			List<KeyDomain> keyDomains = service.getKeyDomains();
			serviceRequest.setKeyDomains(defaultKDUID, keyDomains);

		} catch (ServiceRequestActionException srae) {
			throw (srae);
		} catch (Exception e) {
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}

}
