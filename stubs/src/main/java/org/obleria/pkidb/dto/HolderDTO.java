/*
 * Stands in for the host server: a certificate holder, below its parent holder.
 */
package org.obleria.pkidb.dto;

public class HolderDTO {

	private Long id;
	private Long parentId;
	private String name;
	private int certificateType;
	private String type;
	private Long subjectId;
	private String content;
	private Long certId;
	private Long signerNo;

	public Long getId() {
		return id;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCertificateType() {
		return certificateType;
	}

	public void setCertificateType(int certificateType) {
		this.certificateType = certificateType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * The holder's current certificate, null if it has none.
	 */
	public Long getCertId() {
		return certId;
	}

	public void setCertId(Long certId) {
		this.certId = certId;
	}

	/**
	 * The number of signers made for this holder so far.
	 */
	public Long getSignerNo() {
		return signerNo;
	}
}
