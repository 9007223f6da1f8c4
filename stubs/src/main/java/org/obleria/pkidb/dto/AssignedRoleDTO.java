/*
 * Stands in for the host server: a role held by a user.
 */
package org.obleria.pkidb.dto;

public class AssignedRoleDTO {

	private Long userId;
	private Long roleId;
}
