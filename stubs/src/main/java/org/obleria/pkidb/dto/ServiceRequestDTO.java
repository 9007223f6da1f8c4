/*
 * Stands in for the host server: the stored form of a service request, with its content as JSON.
 */
package org.obleria.pkidb.dto;

public class ServiceRequestDTO {

	private final Long id;
	private final String process;
	private final Long recipientId;
	private final Long userId;
	private String content;
	private String statusInfo;
	private Integer lifeCycle;
	private Long roleId;
	private String details;
	private String error;

	public ServiceRequestDTO(Long id, String process, Long recipientId, Long userId, String content) {
		this.id = id;
		this.process = process;
		this.recipientId = recipientId;
		this.userId = userId;
		this.content = content;
	}

	public Long getId() {
		return id;
	}

	public String getProcess() {
		return process;
	}

	public Long getRecipientId() {
		return recipientId;
	}

	public Long getUserId() {
		return userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getStatusInfo() {
		return statusInfo;
	}

	public void setStatusInfo(String statusInfo) {
		this.statusInfo = statusInfo;
	}

	public Integer getLifeCycle() {
		return lifeCycle;
	}

	public void setLifeCycle(Integer lifeCycle) {
		this.lifeCycle = lifeCycle;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
