/*
 * Creates an exchange key on the receiving token of a receive-from-escrow request and saves the
 * key's certificate chain, as hex, in the request content. execute() does nothing but return the
 * current status unless the receiver's token is online; otherwise it passes the token path to the
 * inherited execute(String). execute(provider) calls assertReady, which reruns preFlightCheck to
 * fill the token path, escrow name and key domain fields, checks that the presented token is the
 * expected one and that its password is verified. Only then is the key generated and the request's
 * status, lifecycle and role updated.
 */
package org.obleria.pkicard.escrow.receive;

import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.security.cert.CertPathBuilderException;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkicard.escrow.XKEKKeyDomain;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateExchangeKeyAction extends ServiceRequestSmartCardHSMAction {
	private final Logger logger = LoggerFactory.getLogger(GenerateExchangeKeyAction.class);

	public static final String ACTION = "action.kess.generateexchangekey";

	/**
	 * Written by preFlightCheck; execute(provider) reads content, keyDomainUID and escrowName only
	 * after assertReady has refreshed them.
	 */
	private ReceiveKeyFromEscrowSharedServiceRequest serviceRequest;
	private ReceiveKeyFromEscrowContent content;

	private String tokenPath;
	private byte[] keyDomainUID;
	private String escrowName;

	/**
	 * context is set only when the receiver token is online, because getBackendReceiverConnectedTo
	 * returns null for an offline token.
	 */
	public GenerateExchangeKeyAction(ReceiveKeyFromEscrowSharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);

		this.serviceRequest = serviceRequest;

		String lastSeenAt = serviceRequest.getBackendReceiverConnectedTo();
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
	 * Besides returning the check result, this loads the content, token path, escrow name and key
	 * domain into fields. It returns false when either the token path or the escrow signer's key
	 * domain is null.
	 */
	public boolean preFlightCheck() {
		content = serviceRequest.getContent();
		tokenPath = content.getTokenPath();
		if (tokenPath == null) {
			return false;
		}

		KeyEscrow keyEscrow = serviceRequest.getKeyEscrowHolder();
		escrowName = keyEscrow.getName();
		keyDomainUID = keyEscrow.getSigner().getKeyDomain();
		if (keyDomainUID == null) {
			return false;
		}

		return true;
	}

	protected void assertReady(SmartCardHSMProvider provider)
			throws OpenCardException, CertPathBuilderException {
		if (preFlightCheck() == false) {
			throw new ServiceRequestActionException("Precondition for service request not fulfilled");
		}

		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
		// A different card in the reader is rejected before any key operation runs.
		if (!service.getId().equals(tokenPath)) {
			throw new ServiceRequestActionException("Wrong Token presented");
		}

		try {
			// Password reference 0x01 must report VERIFIED; every other status is rejected, and
			// card or terminal errors are logged and wrapped with the token path.
			if (provider.getSmartCardHSMCardService().getPasswordStatus(null, 0x01) != CHVCardServiceWithControl.PasswordStatus.VERIFIED) {
				throw new ServiceRequestActionException("Token " + tokenPath + " is not authenticated");
			}
		} catch (CardServiceException | CardTerminalException e) {
			logger.error("Device error", e);
			throw new ServiceRequestActionException("Error while processing token " + tokenPath, e);
		}
	}

	@Override
	public JSONActionResult execute() {
		String lastSeenAt = serviceRequest.getBackendReceiverConnectedTo();
		// A null location means the receiver token is offline, so nothing is attempted on the
		// card.
		if (lastSeenAt == null) {
			return getStatus();
		}

		return execute(serviceRequest.getContent().getTokenPath());
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			assertReady(provider);

			// The key domain is opened on the presented token, using the UID taken from the escrow
			// signer.
			XKEKKeyDomain xkd = new XKEKKeyDomain(provider, keyDomainUID);
			xkd.generateExchangeKey(escrowName);

			// Eph chain as TLV
			content.exchangeChainTLV = HexString.hexifyByteArray(xkd.getEphemeralChain().getBytes());

			serviceRequest.setStatusInfo("Generated exchange key");
			// Status, lifecycle and role change only after the chain has been stored in the
			// content, so a failure earlier leaves them untouched apart from the failure status
			// text.
			serviceRequest.setLifeCycle(3);

			serviceRequest.assignToCAOfficer();

		} catch (Exception e) {
			logger.error("Generate exchange key failed", e);
			serviceRequest.setStatusInfo("Generate exchange key failed");
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}

}
