/*
 * Stands in for the host server: the certificate holders, a tree below root holders.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterFieldMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.HolderDTO;

@RegisterFieldMapper(HolderDTO.class)
public interface HolderDAO {

	@SqlQuery("SELECT * FROM holder WHERE id = :id")
	HolderDTO getHolder(Long id);

	@SqlQuery("SELECT id FROM holder WHERE parentId IS NULL AND certificateType = :type AND name = :name")
	Long getRootHolderId(int type, String name);

	@SqlQuery("SELECT id FROM holder WHERE parentId = :parentId AND certificateType = :type AND name = :name")
	Long getHolderId(int type, Long parentId, String name);

	/**
	 * The id of the holder with the path "/root/.../name", or null if a holder on the path is
	 * missing.
	 */
	default Long determineId(String path, int type) {
		String[] names = path.split("/");
		Long id = getRootHolderId(type, names[1]);
		for (int i = 2; (i < names.length) && (id != null); i++) {
			id = getHolderId(type, id, names[i]);
		}
		return id;
	}

	@SqlUpdate("INSERT INTO holder (parentId, name, certificateType, type, subjectId, content) "
			+ "VALUES (:parentId, :name, :certificateType, :type, :subjectId, :content)")
	@GetGeneratedKeys("id")
	long insert(@BindBean HolderDTO holder);

	/**
	 * Store a new holder and return it as stored.
	 */
	default HolderDTO create(HolderDTO holder) {
		return getHolder(insert(holder));
	}

	@SqlUpdate("UPDATE holder SET subjectId = :subjectId WHERE id = :id")
	void updateSubjectId(Long subjectId, Long id);

	@SqlUpdate("UPDATE holder SET content = :content WHERE id = :id")
	void updateContent(String content, Long id);

	@SqlUpdate("UPDATE holder SET type = :type WHERE id = :id")
	void updateType(String type, Long id);

	@SqlUpdate("UPDATE holder SET signerNo = :signerNo WHERE id = :id")
	void updateSignerNo(Long signerNo, Long id);

	@SqlUpdate("UPDATE holder SET certId = :certId WHERE id = :id")
	void updateCertId(Long certId, Long id);
}
