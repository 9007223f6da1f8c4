/*
 * Stands in for the host server: a key in escrow, wrapped for the escrow signer, with the chain of
 * the export key it was wrapped with.
 */
package org.obleria.pkidb.dto;

public class KeyEscrowDTO {

	private final Long id;
	private final Long signerId;
	private final byte[] keyId;
	private final String name;
	private final byte[] exportCertificateChain;
	private final byte[] keyblob;

	public KeyEscrowDTO(Long id, Long signerId, byte[] keyId, String name, byte[] exportCertificateChain, byte[] keyblob) {
		this.id = id;
		this.signerId = signerId;
		this.keyId = keyId;
		this.name = name;
		this.exportCertificateChain = exportCertificateChain;
		this.keyblob = keyblob;
	}

	public Long getSignerId() {
		return signerId;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public String getName() {
		return name;
	}

	public byte[] getExportCertificateChain() {
		return exportCertificateChain;
	}

	public byte[] getKeyblob() {
		return keyblob;
	}
}
