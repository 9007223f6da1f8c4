/*
 * Creates a key domain on a SmartCard-HSM token from a key domain membership already stored in the
 * service request content. execute() goes ahead only when the token has an online backend. The
 * provider-based execute then runs createKeyDomain, which checks the token id, looks for an
 * existing or free key domain, verifies the group member's parent certificate chain on the token
 * and creates the XKEK domain. On success the request's status text and life cycle are updated.
 * postProcessForHSMServiceToken records the key domain UID against the token id in the HSM
 * service.
 */
package org.obleria.pkicard.kdm;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateKeyDomainAction extends ServiceRequestSmartCardHSMAction {

    public static final String ACTION = "action.kess.kdm.createkd";
    private final Logger logger = LoggerFactory.getLogger(CreateKeyDomainAction.class);

    public CreateKeyDomainAction(IssueKeyDomainMembership serviceRequest) {
        super(ACTION, serviceRequest);
        // The context gets the "@" prefix only when the token is online and has a last-seen
        // backend; otherwise the inherited value stays.
        String lastSeenAt = serviceRequest.getBackendConnectedTo();
        if (lastSeenAt != null)
            context = "@" + lastSeenAt;
    }

    protected void createKeyDomain(SmartCardHSMProvider provider) throws Exception {
        IssueKeyDomainMembership sr = (IssueKeyDomainMembership)serviceRequest;
        IssueKeyDomainMembershipContent content = sr.getContent();

        SmartCardHSMCardService service = provider.getSmartCardHSMCardService();

        String id = service.getId();
        // Stops the action when the connected token is not the one named in the request; the check
        // is exact string equality.
        if (!id.equals(sr.getContent().tokenPath))
            throw new ServiceRequestActionException("Wrong Token presented");

        byte[] uid = HexString.parseHexString(content.keyDomainUID);

        List<KeyDomain> kdList = service.getKeyDomains();

        KeyDomain keyDomain = null;

        // A matching UID ends the method early without error, so a repeated request still finishes
        // as "Key Domain created" without changing the token.
        for (KeyDomain kd : kdList) {
            if (Arrays.compare(uid, kd.getKeyDomainUID()) == 0) {
                logger.info("Key domain does already exist");
                return;
            }

            // Each uncreated domain overwrites keyDomain, so the last free slot in list order is
            // the one used.
            if (!kd.isCreated()) {
                keyDomain = kd;
            }
        }

        if (keyDomain == null)
            throw new ServiceRequestActionException("No free key domain on token");

        LinkedList<CardVerifiableCertificate> chain = sr.getGroupMember().getParent().getCertificateChain();

        // The first chain element is passed on as the group signer certificate, and the whole
        // chain is verified on the token before creation. An empty chain throws here, and
        // execute(provider) wraps the error.
        CardVerifiableCertificate gsCert = chain.get(0);
        CardVerifiableCertificate[] chainArray = chain.toArray(new CardVerifiableCertificate[0]);

        service.verifyCertificateChain(chainArray);

        byte kdm[] = HexString.parseHexString(content.keyDomainMembership);

        // Create an XKEK key domain from the group signer certificate and the key domain membership
        service.createXKEKKeyDomain(keyDomain, gsCert, kdm);
    }

    @Override
    public JSONActionResult execute() {
        IssueKeyDomainMembership sr = (IssueKeyDomainMembership)serviceRequest;

        String lastSeenAt = sr.getBackendConnectedTo();
        // Without an online backend, the action leaves the token untouched and only returns the
        // current status.
        if (lastSeenAt == null) 
            return getStatus();

        return execute(sr.getContent().getTokenPath());
    }

    @Override
    protected void postProcessForHSMServiceToken(SmartCardHSMProvider provider) {
        HSMService hsmService = PKIDMContext.getHSMService();
        IssueKeyDomainMembership sr = (IssueKeyDomainMembership)serviceRequest;
        byte keyDomainUID[] = HexString.parseHexString(sr.getContent().keyDomainUID);
        String tokenPath = null;
        try {
            // If reading the token id fails, tokenPath stays null and is passed to the mapping as
            // is.
            tokenPath = provider.getSmartCardHSMCardService().getId();
        } catch (Exception e) {
        }
        hsmService.addKeyDomainMapping(keyDomainUID, tokenPath);
    }

    @Override
    public void execute(SmartCardHSMProvider provider) {
        try {
            createKeyDomain(provider);
            setDetail("Key Domain created");
            serviceRequest.setStatusInfo(getDetail());
            serviceRequest.setLifeCycle(11);
            serviceRequest.setRoleId(null);
        } catch (Exception e) {
            throw new ServiceRequestActionException(e.getMessage(), e);
        }
    }

    
}
