package org.obleria.pkicard;

import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * Base of the actions of a service request that are performed on a card. The action keeps
 * its state and detail, which getStatus reports with the description and the context, the
 * location at which the card is expected.
 */
public abstract class ServiceRequestCardAction implements ServiceRequestAction {

    private String description;
    private ServiceRequestCardActionStates state = ServiceRequestCardActionStates.PENDING;
    private String detail;

    protected String context;
    protected ServiceRequest serviceRequest;

    public ServiceRequestCardAction(String description, ServiceRequest serviceRequest) {
        this.description = description;
        this.serviceRequest = serviceRequest;
    }

    public ServiceRequest getServiceRequest() {
        return serviceRequest;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void updateState(ServiceRequestCardActionStates state) {
        this.state = state;
    }

    public void updateState(ServiceRequestCardActionStates state, String detail) {
        this.state = state;
        this.detail = detail;
    }

    /**
     * The state is reported by its constant name, which valueOf turns back into the state.
     */
    public JSONActionResult getStatus() {
        return new JSONActionResult(description, state.name(), detail, context);
    }
}
