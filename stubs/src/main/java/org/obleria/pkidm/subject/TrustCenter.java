/*
 * Stands in for the host server: a trust center, the recipient of service requests, with the role
 * of its CA officers.
 */
package org.obleria.pkidm.subject;

public class TrustCenter {

	private final Long caRoleId;

	public TrustCenter(Long caRoleId) {
		this.caRoleId = caRoleId;
	}

	public Long getCaRoleId() {
		return caRoleId;
	}
}
