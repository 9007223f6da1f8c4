/*
 * Imports keys held in escrow into the receiving token. After the same online, token and password
 * checks as exchange key generation, unwrapKeys opens the escrow signer's key domain on the token
 * and sets the private key named by the stored exchange certificate as its ephemeral key. It then
 * picks the wrapped key blobs whose keys are not yet on the token, derives the XKEK with the
 * escrow's certificate chain, unwraps each blob, and finally deletes the ephemeral key. On success
 * the request moves to lifecycle 11 and its role is cleared.
 */
package org.obleria.pkicard.escrow.receive;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;
import de.cardcontact.tlv.TLVEncodingException;

import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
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
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveKeyFromEscrowAction extends ServiceRequestSmartCardHSMAction {
	private final Logger logger = LoggerFactory.getLogger(ReceiveKeyFromEscrowAction.class);

	public static final String ACTION = "action.kess.receivefromescrow";

	protected ReceiveKeyFromEscrowSharedServiceRequest serviceRequest;
	private ReceiveKeyFromEscrowContent content;

	private String tokenPath;

	public ReceiveKeyFromEscrowAction(ReceiveKeyFromEscrowSharedServiceRequest serviceRequest) {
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
	 * Unlike the exchange key action, this checks only the token path; the key domain is read
	 * later, in unwrapKeys.
	 */
	public boolean preFlightCheck() {
		content = serviceRequest.getContent();
		tokenPath = content.getTokenPath();
		if (tokenPath == null) {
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
		if (!service.getId().equals(tokenPath)) {
			throw new ServiceRequestActionException("Wrong Token presented");
		}

		try {
			if (provider.getSmartCardHSMCardService().getPasswordStatus(null, 0x01) != CHVCardServiceWithControl.PasswordStatus.VERIFIED) {
				throw new ServiceRequestActionException("Token " + tokenPath + " is not authenticated");
			}
		} catch (CardServiceException | CardTerminalException e) {
			logger.error("Device error", e);
			throw new ServiceRequestActionException("Error while processing token " + tokenPath, e);
		}
	}

	public void unwrapKeys(SmartCardHSMProvider provider) {
		KeyEscrow keyEscrow = serviceRequest.getKeyEscrowHolder();
		byte[] keyDomainUID = keyEscrow.getSigner().getKeyDomain();

		// Set as receiving XKD
		XKEKKeyDomain receivingXKD = new XKEKKeyDomain(provider, keyDomainUID);

		// The ephemeral key has to be set before deriveXKEKWith, because the derivation is done on
		// the same key domain object.
		setExchangeKey(receivingXKD);

		// Get list of wrapped keys to import
		LinkedList<byte[]> importList = getKeysForUnwrap(receivingXKD);

		// With nothing to import, the XKEK derivation is skipped, but the ephemeral key is still
		// deleted below.
		if (importList.size() > 0) {
			LinkedList<CardVerifiableCertificate> keyEscrowChain = keyEscrow.getCertificateChain();

			// Derive XKEK using all information
			receivingXKD.deriveXKEKWith(keyEscrowChain);

			// Unwrap keys one by one
			for (byte[] wrappedKey : importList) {
				receivingXKD.unwrapKey(wrappedKey);
			}
		}

		// The delete is reached only when no earlier step has thrown.
		receivingXKD.deleteEphemeralKey();
	}

	/*
	 *  Return only needed keys
	 */
	private LinkedList<byte[]> getKeysForUnwrap(XKEKKeyDomain receivingXKD) {
		// keysToImport and keyblobs are parallel lists matched by index. If keyblobs is shorter,
		// get(i) throws. For example, with keysToImport [7, 9] where key 9's id is already on the
		// token, only keyblobs[0] is returned.
		List<Long> keysToImport = serviceRequest.getContent().keysToImport;
		List<String> keyblobs = serviceRequest.getContent().keyblobs;

		LinkedList<byte[]> importList = new LinkedList<>();

		try (Handle handle = PKIDMContext.getJDBI().open()) {
			KeyEscrowDAO escrowDAO = handle.attach(KeyEscrowDAO.class);

			for (int i=0; i < keysToImport.size(); i++) {
				KeyEscrowDTO dto = escrowDAO.getKeyEscrow(keysToImport.get(i));

				// The key id comes from the escrow database record, so a key already present on
				// the token is skipped and logged rather than imported twice.
				if (receivingXKD.getKey(dto.getKeyId()) == null) {
					byte[] keyblob = HexString.parseHexString(keyblobs.get(i));
					importList.add(keyblob);
				} else {
					logger.debug("Key " + dto.getName() + " is already on the token");
				}
			}
		}

		return importList;
	}

	private void setExchangeKey(XKEKKeyDomain receivingXKD) {
		CardVerifiableCertificate exchangeCert;
		try {
			// The chain is the hex TLV that GenerateExchangeKeyAction stored in the content; parse
			// and certificate errors are both reported as an invalid chain.
			SmartCardHSMCertificateChainTLV exchangeChain = serviceRequest.getExchangeChain();
			exchangeCert = exchangeChain.getCertificate();
		} catch (TLVEncodingException | CertificateException e) {
			throw new ServiceRequestActionException("Invalid exchange certificate chain", e);
		}

		// and set the private key as ephemeral/exchange key
		SmartCardHSMPrivateKey exchangeKey = (SmartCardHSMPrivateKey) receivingXKD.getKey(exchangeCert.getSubjectPublicKeyIdentifier());
		receivingXKD.setEphemeralKey(exchangeKey);
	}

	@Override
	public JSONActionResult execute() {
		String lastSeenAt = serviceRequest.getBackendReceiverConnectedTo();
		if (lastSeenAt == null) {
			return getStatus();
		}

		return execute(serviceRequest.getContent().getTokenPath());
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			assertReady(provider);

			unwrapKeys(provider);

			serviceRequest.setStatusInfo("Received key from escrow");
			serviceRequest.setLifeCycle(11);
			serviceRequest.setRoleId(null);

		} catch (ServiceRequestActionException srae) {
			throw srae;

		} catch (Exception e) {
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}

}
