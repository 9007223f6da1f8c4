/*
 * Stands in for the host server: the context through which the plug-in reaches the host's
 * database, its HSM service and its subjects.
 */
package org.obleria.pkidm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.obleria.pkihsmsrv.HSMService;

public class PKIDMContext {

	private static Jdbi jdbi;
	private static HSMService hsmService;
	private static SubjectFactoryRegistry subjectFactoryRegistry;

	/**
	 * Set up a fresh context: a new in-memory database built from pkidm.sql, no tokens attached
	 * and no subjects registered.
	 */
	public static void setUp() {
		jdbi = Jdbi.create("jdbc:h2:mem:pkidm-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		jdbi.installPlugin(new SqlObjectPlugin());
		try (InputStream in = PKIDMContext.class.getResourceAsStream("/pkidm.sql")) {
			String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			jdbi.useHandle(h -> h.createScript(schema).execute());
		} catch (IOException e) {
			throw new IllegalStateException("Database schema could not be read", e);
		}
		hsmService = new HSMService();
		subjectFactoryRegistry = new SubjectFactoryRegistry();
	}

	public static Jdbi getJDBI() {
		return jdbi;
	}

	public static HSMService getHSMService() {
		return hsmService;
	}

	public static SubjectFactoryRegistry getSubjectFactoryRegistry() {
		return subjectFactoryRegistry;
	}
}
