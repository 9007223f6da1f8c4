/*
 * Stands in for the host server: the keys in escrow.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.KeyEscrowDTO;

@RegisterConstructorMapper(KeyEscrowDTO.class)
public interface KeyEscrowDAO {

	@SqlQuery("SELECT * FROM keyescrow WHERE id = :id")
	KeyEscrowDTO getKeyEscrow(Long id);

	@SqlQuery("SELECT * FROM keyescrow WHERE signerId = :signerId AND keyId = :keyId")
	KeyEscrowDTO getKeyEscrowBySignerAndKeyId(Long signerId, byte[] keyId);

	@SqlUpdate("INSERT INTO keyescrow (signerId, keyId, name, exportCertificateChain, keyblob) "
			+ "VALUES (:signerId, :keyId, :name, :exportCertificateChain, :keyblob)")
	void create(@BindBean KeyEscrowDTO keyEscrow);
}
