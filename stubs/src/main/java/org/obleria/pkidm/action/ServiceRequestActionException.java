/*
 * Stands in for the host server: an action failed with a message for the user.
 */
package org.obleria.pkidm.action;

@SuppressWarnings("serial")
public class ServiceRequestActionException extends RuntimeException {

	public ServiceRequestActionException(String message) {
		super(message);
	}

	public ServiceRequestActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
