/*
 * Stands in for the host server: the subjects known to the server by their id.
 */
package org.obleria.pkidm.subject;

import java.util.HashMap;
import java.util.Map;

public class SubjectFactoryRegistry {

	private final Map<Long, Object> subjects = new HashMap<>();

	public void register(Long id, Object subject) {
		subjects.put(id, subject);
	}

	/**
	 * The subject with the id, which must be of the given type.
	 */
	public <T> T getById(Long id, Class<T> type) {
		return type.cast(subjects.get(id));
	}
}
