/*
 * Stands in for the host server: the tokens known to the server.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterFieldMapper;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.TokenDTO;

@RegisterFieldMapper(TokenDTO.class)
public interface TokenDAO {

	@SqlQuery("SELECT * FROM token WHERE path = :path")
	TokenDTO getToken(String path);

	@SqlQuery("SELECT * FROM token WHERE id = :id")
	TokenDTO getToken(Long id);

	/**
	 * Record the token as online, last seen at the given server instance.
	 */
	@SqlUpdate("MERGE INTO token (path, online, lastSeenAt) KEY (path) VALUES (:path, 1, :lastSeenAt)")
	void markOnline(String path, String lastSeenAt);
}
