/*
 * Creates a group signer key on a SmartCard-HSM, or reuses an existing key for the same group, and
 * records the result as a GroupSigner holder. preFlightCheck fills inherited fields (token path,
 * key domain UID, issuer holder id, holder name) and the group label from the request content, and
 * it fails if any of them is missing. The other overrides read these fields. reuseKey searches the
 * key store for a key of the group. When it finds one, it registers any missing issuer
 * certificates from the key's chain and moves issuerId onto that chain. postProcess stores the
 * certificate, links the holder id back into the content and sets the status text.
 */
package org.obleria.pkicard.groupsigner;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.Key;
import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.util.Enumeration;

import opencard.core.OpenCardException;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.cvc.CreateCVCSignerSmartCardHSMAction;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.cvc.CVCTools;
import org.obleria.pkidm.cvc.importer.SCHSMTokenCertificateImporter;
import org.obleria.pkidm.holder.escrow.GroupSignerContent;
import org.obleria.pkidm.json.JSONKeyDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateGroupSignerAction extends CreateCVCSignerSmartCardHSMAction<CreateGroupSharedServiceRequest> {
	private final Logger logger = LoggerFactory.getLogger(CreateGroupSignerAction.class);
	public static final String ACTION = "action.signer.create";
	private CreateSignerContent content;
	private String grouplabel;
	/**
	 * Stays null unless an existing key was reused; postProcess picks its status message from
	 * this.
	 */
	private String importedSigner = null;

	public CreateGroupSignerAction(CreateGroupSharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
	}

	public String getKey() {
		return (ACTION);
	}

	@Override
	public boolean preFlightCheck() {
		content = serviceRequest.getContent();
		tokenPath = serviceRequest.getTokenPath();
		if (tokenPath == null)
			return (false);
		JSONKeyDomain kd = serviceRequest.getKeyDomain();
		if (kd == null)
			return (false);
		keyDomainUID = kd.uid;
		issuerId = getCertificateHolderId(tokenPath);
		if (issuerId == null)
			return (false);
		holderName = content.getHolderName();
		// getHolderName maps null to "", so this single check rejects both a missing name and an
		// empty one.
		if (holderName.length() == 0)
			return (false);
		grouplabel = content.getLabel();
		if (grouplabel == null)
			return (false);
		return (true);
	}

	private SmartCardHSMPrivateKey findGroupSigner() throws Exception {
		SmartCardHSMPrivateKey prk = null;
		Enumeration<String> aliases = keyStore.aliases();
		String alias = null;

		// An alias such as "/X/Y/GRP00001" splits into an empty first element plus three parts. It
		// matches only if the fourth part equals holderName followed by "00001".
		while (aliases.hasMoreElements()) {
			alias = aliases.nextElement();
			String[] parts = alias.split("/");
			/* check for an existing key of the group */
			if ((parts.length == 4) && (parts[3].equals(holderName + "00001")))
				break;
			// The alias is cleared on every non-matching pass, so after the loop it is non-null
			// only when the loop ended with a match.
			alias = null;
		}
		if (alias == null) {
			logger.info("No existing key found matching group name");
			return (null);
		}
		Key key = keyStore.getKey(alias, null);
		if (key instanceof SmartCardHSMPrivateKey) {
			prk = (SmartCardHSMPrivateKey) key;
			Certificate[] chain = keyStore.getCertificateChain(alias);
			// The chain must hold exactly three certificates: the key's own certificate, the
			// device certificate at index 1 and the device issuer at index 2.
			if (chain.length != 3) {
				logger.error("Key does not have a certificate chain");
				return (null);
			}
			/* found one, now we have to handle the chain */
			CardVerifiableCertificate devCert = (CardVerifiableCertificate) chain[1];
			CardVerifiableCertificate dicaCert = (CardVerifiableCertificate) chain[2];
			// The full holder path is tried first: issuer's CA reference / DICA holder / device
			// holder. On a miss, the shorter paths are tried. If only the root path is known, the
			// DICA certificate is imported under it, and then the device certificate is imported
			// under the DICA holder.
			String path = "/" + dicaCert.getCertificationAuthorityReference().getHolder() + "/"
					+ dicaCert.getCertificateHolderReference().getHolder() + "/"
					+ devCert.getCertificateHolderReference().getHolder();
			Long id = getCertificateHolderId(path);
			if (id == null) {
				path = "/" + dicaCert.getCertificationAuthorityReference().getHolder() + "/"
						+ dicaCert.getCertificateHolderReference().getHolder();
				id = getCertificateHolderId(path);
				if (id == null) {
					path = "/" + dicaCert.getCertificationAuthorityReference().getHolder();
					id = getCertificateHolderId(path);
					if (id == null) {
						logger.error("Device issuer certificate can not be inserted");
						return (null);
					}
					CertificateDTO dto = CVCTools.importCertificate(dicaCert, id, "DICA");
					id = dto.getHolderId();
				}
				CertificateDTO dto = CVCTools.importCertificate(devCert, id, null);
				id = dto.getHolderId();
			}
			// issuerId now points at the device holder found or created from the chain, replacing
			// the value preFlightCheck derived from the token path.
			issuerId = id;
			importedSigner = alias;

		} else {
			logger.error("Key matching group name is not a private key");
		}
		return (prk);
	}

	@Override
	protected SmartCardHSMPrivateKey reuseKey() throws Exception {
		SmartCardHSMPrivateKey prk = findGroupSigner();
		// The holder is fetched even when no key was found; its return value is discarded here.
		getHolder();
		return (prk);
	}

	/**
	 * Returns null on any lookup error, and callers treat null as "not found".
	 */
	public Long getCertificateHolderId(String tokenPath) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			HolderDAO holderDAO = handle.attach(HolderDAO.class);
			return holderDAO.determineId(tokenPath, 1);
		} catch (Exception e) {
			e.printStackTrace();
			/*
			 * We ignore any error, the caller acts upon the fact that we return a null
			 */
			return null;
		}
	}

	@Override
	protected void amendNewHolder(HolderDTO dto) {
		dto.setSubjectId(serviceRequest.getRecipientId());
		// The holder content is indented JSON carrying the group label and the backend the request
		// is connected to.
		dto.setType("GroupSigner");
		GroupSignerContent gsContent = new GroupSignerContent();
		gsContent.label = grouplabel;
		gsContent.backend = serviceRequest.getBackendConnectedTo();
		ObjectMapper om = new ObjectMapper();
		om.enable(SerializationFeature.INDENT_OUTPUT);
		String jsonstr;
		try {
			jsonstr = om.writeValueAsString(gsContent);
		} catch (JsonProcessingException e) {
			// A serialization failure is rethrown as ServiceRequestActionException and aborts the
			// action.
			throw new ServiceRequestActionException("Error setting content", e);
		}
		dto.setContent(jsonstr);
	}

	@Override
	protected String getCurve() {
		// The curve is fixed for every group signer key.
		return ("brainpoolP256r1");
	}

	@Override
	protected void postProcess() throws Exception {
		holder.storeCertificate(atreq, true, serviceRequest.getId());
		// The new holder's id is written into the shared request content.
		content.holderId = holder.getId();
		if (importedSigner != null)
			serviceRequest.setStatusInfo("Group Signer recreated from " + importedSigner);
		else
			serviceRequest.setStatusInfo("New Group Signer generated");
		serviceRequest.setLifeCycle(11);
		// The role is cleared once the signer exists.
		serviceRequest.setRoleId(null);
	}

	@Override
	protected void postProcessForHSMServiceToken(SmartCardHSMProvider provider) {
		// The device certificate chain is imported from the connected token. On failure, the
		// request is marked "Creation failed" and the error is rethrown.
		SCHSMTokenCertificateImporter importer = new SCHSMTokenCertificateImporter(
				serviceRequest.getBackendConnectedTo());
		try {
			importer.importDeviceChain(provider.getSmartCardHSMCardService());
		} catch (OpenCardException | CertPathBuilderException e) {
			logger.error("Signer creation failed", e);
			serviceRequest.setStatusInfo("Creation failed");
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}
}
