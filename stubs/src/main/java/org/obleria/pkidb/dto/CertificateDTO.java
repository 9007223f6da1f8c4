/*
 * Stands in for the host server: a stored certificate of a holder.
 */
package org.obleria.pkidb.dto;

public class CertificateDTO {

	private Long id;
	private Long holderId;
	private byte[] bytes;
	private Long serviceRequestId;

	public Long getHolderId() {
		return holderId;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
