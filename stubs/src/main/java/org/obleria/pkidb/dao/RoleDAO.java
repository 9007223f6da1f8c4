/*
 * Stands in for the host server: the roles the users hold.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterFieldMapper;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.AssignedRoleDTO;

@RegisterFieldMapper(AssignedRoleDTO.class)
public interface RoleDAO {

	/**
	 * The assignment of the role to the user, null if the user does not hold it.
	 */
	@SqlQuery("SELECT * FROM assignedrole WHERE userId = :userId AND roleId = :roleId")
	AssignedRoleDTO getAssignedRole(Long userId, Long roleId);

	@SqlUpdate("INSERT INTO assignedrole (userId, roleId) VALUES (:userId, :roleId)")
	void assignRole(Long userId, Long roleId);
}
