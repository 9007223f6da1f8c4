/*
 * Stands in for the host server: a signer key of a holder, with the key's id and key domain on
 * the token.
 */
package org.obleria.pkidb.dto;

public class SignerDTO {

	private final Long id;
	private final Long holderId;
	private final String name;
	private final byte[] keyId;
	private final byte[] keyDomain;
	private final byte[] publicKey;
	private final String content;

	public SignerDTO(Long id, Long holderId, String name, byte[] keyId, byte[] keyDomain, byte[] publicKey, String content) {
		this.id = id;
		this.holderId = holderId;
		this.name = name;
		this.keyId = keyId;
		this.keyDomain = keyDomain;
		this.publicKey = publicKey;
		this.content = content;
	}

	public Long getId() {
		return id;
	}

	public Long getHolderId() {
		return holderId;
	}

	public String getName() {
		return name;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public byte[] getKeyDomain() {
		return keyDomain;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public String getContent() {
		return content;
	}
}
