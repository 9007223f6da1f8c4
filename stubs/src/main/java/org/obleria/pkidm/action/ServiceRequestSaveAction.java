/*
 * Stands in for the host server: the action that stores a service request as it is.
 */
package org.obleria.pkidm.action;

import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;

public class ServiceRequestSaveAction implements ServiceRequestAction {

	private final ServiceRequest serviceRequest;

	public ServiceRequestSaveAction(ServiceRequest serviceRequest) {
		this.serviceRequest = serviceRequest;
	}

	@Override
	public JSONActionResult execute() {
		serviceRequest.commit(null);
		return new JSONActionResult("action.save", "COMPLETED", null, null);
	}
}
