/*
 * Deletes the key domain whose UID matches the request content from a SmartCard-HSM token, then
 * removes the UID-to-token mapping in the HSM service. As with creation, execute() only returns
 * the current status when the token has no online backend. Otherwise it hands off to
 * token-path-based execution, which reaches the provider-based execute.
 */
package org.obleria.pkicard.kdm;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.util.List;

import opencard.core.OpenCardException;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkihsmsrv.HSMService;

public class DeleteKeyDomainAction extends ServiceRequestSmartCardHSMAction {

    public static final String ACTION = "action.kess.kdm.deletekd";
    private IssueKeyDomainMembership sr;

    public DeleteKeyDomainAction(IssueKeyDomainMembership sr) {
        super(ACTION, sr);
        this.sr = sr;
        String lastSeenAt = sr.getBackendConnectedTo();
        if (lastSeenAt != null)
            context = "@" + lastSeenAt;
    }

    private void deleteKeyDomain(SmartCardHSMProvider provider) throws OpenCardException {
        SmartCardHSMCardService service = provider.getSmartCardHSMCardService();

        List<KeyDomain> kds = service.getKeyDomains();
        for (KeyDomain kd : kds) {
            // Slots without a UID are skipped before hex conversion.
            if (kd.getKeyDomainUID() == null)
                continue;

            String uid = HexString.hexifyByteArray(kd.getKeyDomainUID());

            // The match compares the hex form with the stored UID text. If no domain matches, the
            // loop ends and the method returns normally, so execute still reports "Key Domain
            // deleted".
            if (uid.equals(sr.getContent().keyDomainUID)) {
                // A false result from the card service becomes an action error.
                if (!service.deleteKeyDomain(kd))
                    throw new ServiceRequestActionException("Failed to delete key domain. Is it empty ?");
                return;
            }
        }
    }

    @Override
    public JSONActionResult execute() {
        String lastSeenAt = sr.getBackendConnectedTo();
        if (lastSeenAt == null) 
            return getStatus();

        return execute(sr.getContent().getTokenPath());
    }


    @Override
    protected void postProcessForHSMServiceToken(SmartCardHSMProvider provider) {
        HSMService hsmService = PKIDMContext.getHSMService();
        byte keyDomainUID[] = HexString.parseHexString(sr.getContent().keyDomainUID);
        String tokenPath = null;
        try {
            tokenPath = provider.getSmartCardHSMCardService().getId();
        } catch (Exception e) {
        }
        // If reading the token id fails, tokenPath stays null and is passed to the removal as is.
        hsmService.removeKeyDomainMapping(keyDomainUID, tokenPath);
    }

    @Override
    public void execute(SmartCardHSMProvider provider) {
        try {
            deleteKeyDomain(provider);
            setDetail("Key Domain deleted");
            serviceRequest.setStatusInfo(getDetail());
            serviceRequest.setLifeCycle(12);
        } catch (ServiceRequestActionException srae) {
            throw srae;
        } catch (Exception e) {
            throw new ServiceRequestActionException(e.getMessage(), e);
        }
    }

}
