package org.obleria.pkicard;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A card action that is performed on a SmartCard-HSM attached to the HSM service of this
 * server.
 */
public abstract class ServiceRequestSmartCardHSMAction extends ServiceRequestCardAction {

    private final Logger logger = LoggerFactory.getLogger(ServiceRequestSmartCardHSMAction.class);

    public ServiceRequestSmartCardHSMAction(String description, ServiceRequest serviceRequest) {
        super(description, serviceRequest);
    }

    /**
     * Perform the action on the token with the given path and commit the service request with
     * the outcome. If the token is not attached to this server, nothing is done and the current
     * status is returned.
     * 
     * @param tokenPath Path of the token
     * @return Status of the action
     */
    public JSONActionResult execute(String tokenPath) {
        SmartCardHSMProvider provider = PKIDMContext.getHSMService().getProvider(tokenPath);
        if (provider == null) {
            return getStatus();
        }

        updateState(ServiceRequestCardActionStates.RUNNING);
        try {
            execute(provider);
            postProcessForHSMServiceToken(provider);
            updateState(ServiceRequestCardActionStates.COMPLETED);
            serviceRequest.commit(null);
        } catch (ServiceRequestActionException e) {
            logger.error("Action error", e);
            updateState(ServiceRequestCardActionStates.FAILED, e.getMessage());
            serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
        }
        return getStatus();
    }

    /**
     * Perform the action with the token behind the provider.
     * 
     * @param provider Provider of the token
     * @throws ServiceRequestActionException
     */
    public abstract void execute(SmartCardHSMProvider provider);

    /**
     * Anything to do with the token after the action succeeded, e.g. updating the data the
     * HSM service keeps about it.
     * 
     * @param provider Provider of the token
     */
    protected void postProcessForHSMServiceToken(SmartCardHSMProvider provider) {
        // Replace with your own code if you want to do something here
    }
}
