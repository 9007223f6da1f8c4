/*
 * Stands in for the host server: the signer keys of the holders.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.SignerDTO;

@RegisterConstructorMapper(SignerDTO.class)
public interface SignerDAO {

	@SqlUpdate("INSERT INTO signer (holderId, name, keyId, keyDomain, publicKey, content) "
			+ "VALUES (:holderId, :name, :keyId, :keyDomain, :publicKey, :content)")
	void create(@BindBean SignerDTO signer);

	/**
	 * The holder's newest signer, null if it has none.
	 */
	@SqlQuery("SELECT * FROM signer WHERE holderId = :holderId ORDER BY id DESC LIMIT 1")
	SignerDTO getNewestSigner(Long holderId);
}
