/*
 * Produces a key domain membership: a signature by the group signer's key over a tagged device
 * identifier taken from the target token's device certificate. process checks preconditions and an
 * authenticated session, builds the signed TLV, and writes it, with the group signer's key domain
 * UID, into the content object. It then sets status and life cycle. execute() uses the group
 * signer's own provider and key and commits the request as completed or failed. execute(provider)
 * gets the key through the given provider and does not commit. The group signer holder is loaded
 * from the database once and cached.
 */
package org.obleria.pkicard.kdm;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.cvc.ECSignature;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;
import de.cardcontact.tlv.PrimitiveTLV;

import java.io.ByteArrayOutputStream;
import java.security.Signature;
import java.security.cert.CertPathBuilderException;

import opencard.core.OpenCardException;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestCardActionStates;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.escrow.GroupSigner;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueKeyDomainMembershipAction extends ServiceRequestSmartCardHSMAction {

    public static final String ACTION = "action.kess.kdm.issue";
    private final Logger logger = LoggerFactory.getLogger(IssueKeyDomainMembershipAction.class);
    /**
     * With the shared service request this is that request's cached content instance, so values
     * written in createKeyDomainMembership are seen by later actions built from the same request.
     */
    private IssueKeyDomainMembershipContent content;
    private GroupSigner groupSigner;

    public IssueKeyDomainMembershipAction(IssueKeyDomainMembership serviceRequest) {
        super(ACTION, serviceRequest);
        this.content = serviceRequest.getContent();
        // getGroupSigner hits the database already at construction, and the context comes from the
        // group signer's backend, not the token's.
        String lastSeenAt = getGroupSigner().getBackend();
        if (lastSeenAt != null)
            context = "@" + lastSeenAt;
    }

    public boolean preFlightCheck() {
        // The group signer holder id is needed to find the signing key, and the token path is
        // needed to find the device certificate.
        if (content.groupSignerHolderId == null) return false;
        if (content.getTokenPath() == null) return false;
        return true;
    }

    private GroupSigner getGroupSigner() {
        if (groupSigner == null) {
            try (Handle handle = PKIDMContext.getJDBI().open()) {
                HolderDAO dao = handle.attach(HolderDAO.class);
                HolderDTO hdto = dao.getHolder(content.groupSignerHolderId);
                groupSigner = new GroupSigner(hdto);
            }
        }
        return groupSigner;
    }

    private byte[] getDeviceId() throws Exception {
        // Access device certificate from backend and extract xbin part
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO holderDAO = handle.attach(HolderDAO.class);
            // Each lookup feeds the next: holder id for the token path, holder, certificate
            // record, parsed certificate.
            Long deviceCertHolderId = holderDAO.determineId(content.getTokenPath(), 1);
            HolderDTO deviceCertHolder = holderDAO.getHolder(deviceCertHolderId);
            CertificateDAO certificateDAO = handle.attach(CertificateDAO.class);
            CertificateDTO devAutCertDTO = certificateDAO.getCertificate(deviceCertHolder.getCertId());
            CardVerifiableCertificate devAut = new CardVerifiableCertificate(devAutCertDTO.getBytes());
            byte pk[] =  devAut.getEncodedPublicKey();

            // Takes the half of the key that follows its leading byte: for a 65-byte encoded key,
            // len = (65 - 1) >> 1 = 32, and bytes 1 to 32 are copied.
            int len = (pk.length - 1) >> 1;
            byte [] xbin = new byte[len];
            System.arraycopy(pk, 1, xbin, 0, len);
            return xbin;
        }
    }

    private void createKeyDomainMembership(SmartCardHSMProvider provider, SmartCardHSMPrivateKey key) throws Exception {
        int tag = 0x54; // Tag of the key domain membership

        // The signed data is the single tag byte followed by the device identifier, so a 32-byte
        // identifier gives 33 bytes of input.
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        input.write(tag);
        input.write(getDeviceId());

        Signature signature = Signature.getInstance("SHA256withECDSA", provider);
        signature.initSign(key);
        signature.update(input.toByteArray(), 0, input.size());
        byte signatureBytes[] = signature.sign();

        // Convert signature values to plain format
        int keySize = (key.getKeySize() + 7) >> 3; //size in bytes
        byte unwrappedSignature[] = ECSignature.unwrapSignature(signatureBytes, keySize);

        // The same tag wraps the plain signature, so the stored membership is a hex-encoded
        // tag-0x54 TLV around it.
        PrimitiveTLV kdmTLV = new PrimitiveTLV(tag, unwrappedSignature);

        // Update content with formatted key domain membership
        content.keyDomainMembership = HexString.hexifyByteArray(kdmTLV.getBytes());
        // CreateKeyDomainAction later reads both fields set here: the membership and the group
        // signer's key domain UID.
        content.keyDomainUID = HexString.hexifyByteArray(getGroupSigner().getKeyDomainUID());
    }


    protected void postProcess() throws Exception {
        serviceRequest.setStatusInfo("Key Domain Membership issued");
        serviceRequest.setLifeCycle(7);
    }

    @Override
    public JSONActionResult execute() {
        // Runs on its own with the group signer's key and provider. It commits with no error on
        // success, or with a state error carrying the message on failure.
        SmartCardHSMPrivateKey key = (SmartCardHSMPrivateKey) getGroupSigner().getSigner().getKey();
        SmartCardHSMProvider provider = getGroupSigner().getSigner().getProvider();

        try {
            process(provider, key);
            updateState(ServiceRequestCardActionStates.COMPLETED);
            serviceRequest.commit(null);
        } catch (ServiceRequestActionException e) {
            logger.error("Action error", e);
            updateState(ServiceRequestCardActionStates.FAILED, e.getMessage());
            serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
        }
        return getStatus();
    }

    @Override
    public void execute(SmartCardHSMProvider provider) {
        // Here the key is resolved through the given provider, and no state update or commit
        // follows.
        SmartCardHSMPrivateKey key = (SmartCardHSMPrivateKey) getGroupSigner().getSigner().getKey(provider, true);
        process(provider, key);
    }

    protected void process(SmartCardHSMProvider provider, SmartCardHSMPrivateKey groupSignerKey) {
        try {
            if (!preFlightCheck())
                throw new ServiceRequestActionException("Precondition for service request not fulfilled");

            if (groupSignerKey == null)
                throw new ServiceRequestActionException("GroupSigner key not found");

            // Without a secure authenticated session the request fails. The trailing space is
            // added only after a successful id read, so the message reads "Token <id> is not
            // authenticated", or "Token is not authenticated" when the read fails.
            if (!provider.getSmartCardHSMCardService().isSecureAuthenticatedSession()) {
                String tokenPath = "";
                try {
                    tokenPath = provider.getSmartCardHSMCardService().getId();
                    tokenPath += " ";
                } catch (OpenCardException | CertPathBuilderException e) {
                }
                throw new ServiceRequestActionException("Token " + tokenPath + "is not authenticated");
            }

            // Create Key Domain Membership
            createKeyDomainMembership(provider, groupSignerKey);

            // Postprocessing
            postProcess();

        } catch (ServiceRequestActionException srae) {
            // Action errors pass through unchanged; any other exception is wrapped with its
            // message.
            throw srae;
        } catch (Exception e) {
            throw new ServiceRequestActionException(e.getMessage(), e);
        }
    }

}
