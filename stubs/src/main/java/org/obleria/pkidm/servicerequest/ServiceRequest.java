/*
 * Stands in for the host server: a service request, which the host runs action by action.
 */
package org.obleria.pkidm.servicerequest;

import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;

public interface ServiceRequest {

	public Long getId();

	/**
	 * The subject, e.g. the trust center, the request is addressed to.
	 */
	public Long getRecipientId();

	public ServiceRequestContentView getContent();

	/**
	 * The action of the request with the given name, null if the request has no such action.
	 */
	public ServiceRequestAction getActionFor(JSONAction action);

	public void setStatusInfo(String statusInfo);

	public void setLifeCycle(int lifeCycle);

	/**
	 * The role that processes the request next, null for none.
	 */
	public void setRoleId(Long roleId);

	public void updateDetails(String details);

	/**
	 * Store the request with its content, failed with the error or, if null, without error.
	 */
	public void commit(ServiceRequestStateError error);
}
