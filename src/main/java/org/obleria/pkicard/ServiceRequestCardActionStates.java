/*
 * Lists the states of a service request card action; each prints as its message key, not its
 * constant name.
 */
package org.obleria.pkicard;

public enum ServiceRequestCardActionStates {
	PENDING("msg.pending"),
	RUNNING("msg.running"),
	FAILED("msg.failed"),
	COMPLETED("msg.completed");

	private String message;
	ServiceRequestCardActionStates(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// PENDING prints as "msg.pending"; use name() to get "PENDING".
		return this.message;
	}

}
