/*
 * Stands in for the host server: the error a service request is committed with.
 */
package org.obleria.pkidm.servicerequest;

public class ServiceRequestStateError {

	private final String message;

	public ServiceRequestStateError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
