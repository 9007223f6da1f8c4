/*
 * Creates the escrow target key on top of the CVC signer base class. preFlightCheck copies the key
 * domain, token path, issuer id, group signer id and holder name into fields and returns false as
 * soon as one is missing. The hooks then give the new holder the KeyEscrow type with JSON content
 * naming the group signer, and fix the curve and algorithm list. Afterwards they store the
 * certificate and record the new holder id in the request content. preFlightCheck has to run
 * first, because amendNewHolder and postProcess read the content and groupSignerHolderId fields
 * that only it sets.
 */
package org.obleria.pkicard.escrow.create;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKeySpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.cert.CertPathBuilderException;

import opencard.core.OpenCardException;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.cvc.CreateCVCSignerSmartCardHSMAction;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.cvc.importer.SCHSMTokenCertificateImporter;
import org.obleria.pkidm.holder.escrow.KeyEscrowContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateEscrowTargetKeyAction extends CreateCVCSignerSmartCardHSMAction<CreateEscrowKeySharedServiceRequest> {
	private final Logger logger = LoggerFactory.getLogger(CreateEscrowTargetKeyAction.class);
	
	public static final String ACTION = "action.kess.createEscrow";
	
	private CreateEscrowKeyContent content;
	private Long groupSignerHolderId;
	
	public CreateEscrowTargetKeyAction(CreateEscrowKeySharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
	}	

	public String getKey() {
		return ACTION;
	}
	
	@Override
	public boolean preFlightCheck() {
		content = serviceRequest.getContent();

		// KeyDomain present?
		keyDomainUID = content.keyDomain;

		if (keyDomainUID == null) {
			return false;
		}
		
		// TokenPath present?
		tokenPath = content.getTokenPath();
		
		if (tokenPath == null) {
			return false;
		}

		// Any exception in this lookup, database errors included, is logged and makes the check
		// fail rather than propagate.
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			HolderDAO dao = handle.attach(HolderDAO.class);
			
			issuerId = dao.determineId(tokenPath, 1);
		} catch (Exception e) {
			logger.error("Invalid token path", e);
			return false;
		}	

		if (issuerId == null) {
			return false;
		}

		// Group Signer Holder present?
		groupSignerHolderId = content.groupSignerHolderId;
		
		if (groupSignerHolderId == null) {
			return false;
		}
		
		
		holderName = content.getHolderName();
		
		// A missing name reaches here as an empty string, which fails the check.
		if ((holderName == null) || (holderName.length() == 0)) {
			return false;
		}		
		// Delete on existing key
		existingKey = KeyHandling.DELETE;
		
		return true;
		
	}	
	
	
	@Override
	protected void amendNewHolder(HolderDTO dto) {
		// The new holder's subject is the request's recipient.
		dto.setSubjectId(serviceRequest.getRecipientId());
		dto.setType("KeyEscrow");

		KeyEscrowContent keContent = new KeyEscrowContent();
		
		keContent.groupSignerHolderId = groupSignerHolderId;		
		
		// The content is stored as indented JSON, and a serialization failure aborts with
		// ServiceRequestActionException.
		ObjectMapper om = new ObjectMapper();
		om.enable(SerializationFeature.INDENT_OUTPUT);
		
		String jsonstr;
		try {
			jsonstr = om.writeValueAsString(keContent);
		} catch (JsonProcessingException e) {
			throw new ServiceRequestActionException("Error setting content", e);
		}
		
		dto.setContent(jsonstr);
	}

	@Override
	protected void amendKeySpecification(SmartCardHSMPrivateKeySpec spec) {
		// The same one-byte algorithm list XKEKKeyDomain sets on its ephemeral keys.
		spec.setAlgorithmList(new byte[] { (byte) 0x84 });
	}


	@Override
	protected String getCurve() {
		// The same curve as XKEKKeyDomain's ephemeral keys.
		return "brainpoolP256r1";
	}


	@Override
	protected void postProcess() throws Exception {
		// Save certificate to holder
		holder.storeCertificate(atreq, true, serviceRequest.getId());

		// Written into the request's cached content object, which getContent returns to later
		// callers.
		content.keyEscrowHolderId = holder.getId();
		
		serviceRequest.setStatusInfo("Signer and request generated");
		serviceRequest.setLifeCycle(11);		
		
		serviceRequest.setRoleId(null);
	}


	@Override
	protected void postProcessForHSMServiceToken(SmartCardHSMProvider provider) {
		// Imports the HSM's device chain for the backend the request is connected to. A failure
		// sets status info before rethrowing.
		SCHSMTokenCertificateImporter importer = new SCHSMTokenCertificateImporter(serviceRequest.getBackendConnectedTo());
		try {
			importer.importDeviceChain(provider.getSmartCardHSMCardService());
		} catch (OpenCardException | CertPathBuilderException e) {
			logger.error("Signer creation failed", e);
			serviceRequest.setStatusInfo("Creation failed");
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}	
}
