/*
 * Stands in for the host server: a token known to the server, online where it was last seen.
 */
package org.obleria.pkidb.dto;

public class TokenDTO {

	private Long id;
	private String path;
	private Integer online;
	private String lastSeenAt;

	public String getPath() {
		return path;
	}

	public Integer getOnline() {
		return online;
	}

	public String getLastSeenAt() {
		return lastSeenAt;
	}
}
