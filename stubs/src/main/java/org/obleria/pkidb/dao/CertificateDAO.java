/*
 * Stands in for the host server: the certificates of the holders.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterFieldMapper;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.CertificateDTO;

@RegisterFieldMapper(CertificateDTO.class)
public interface CertificateDAO {

	@SqlQuery("SELECT * FROM certificate WHERE id = :id")
	CertificateDTO getCertificate(Long id);

	@SqlUpdate("INSERT INTO certificate (holderId, bytes, serviceRequestId) VALUES (:holderId, :bytes, :serviceRequestId)")
	@GetGeneratedKeys("id")
	long create(Long holderId, byte[] bytes, Long serviceRequestId);
}
