/*
 * Stands in for the host server: the base of service requests stored as a ServiceRequestDTO with
 * JSON content.
 */
package org.obleria.pkidm.servicerequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.action.ServiceRequestActionException;

public abstract class ServiceRequestBase implements ServiceRequest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final ServiceRequestDTO dto;
	protected Long userId;
	private String statusInfo;
	private Integer lifeCycle;
	private Long roleId;
	private String details;

	public ServiceRequestBase(ServiceRequestDTO dto) {
		this.dto = dto;
		this.userId = dto.getUserId();
		this.statusInfo = dto.getStatusInfo();
		this.lifeCycle = dto.getLifeCycle();
		this.roleId = dto.getRoleId();
		this.details = dto.getDetails();
	}

	@Override
	public Long getId() {
		return dto.getId();
	}

	@Override
	public Long getRecipientId() {
		return dto.getRecipientId();
	}

	/**
	 * Read the stored JSON content into the given view.
	 */
	protected <T extends ServiceRequestContentView> T getContentView(Class<T> type) {
		try {
			return MAPPER.readValue(dto.getContent(), type);
		} catch (JsonProcessingException e) {
			throw new ServiceRequestActionException("Invalid content of service request " + getId(), e);
		}
	}

	@Override
	public void setStatusInfo(String statusInfo) {
		this.statusInfo = statusInfo;
	}

	@Override
	public void setLifeCycle(int lifeCycle) {
		this.lifeCycle = lifeCycle;
	}

	@Override
	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	@Override
	public void updateDetails(String details) {
		this.details = details;
	}

	@Override
	public void commit(ServiceRequestStateError error) {
		try {
			dto.setContent(MAPPER.writeValueAsString(getContent()));
		} catch (JsonProcessingException e) {
			throw new ServiceRequestActionException("Content of service request " + getId() + " can not be stored", e);
		}
		dto.setStatusInfo(statusInfo);
		dto.setLifeCycle(lifeCycle);
		dto.setRoleId(roleId);
		dto.setDetails(details);
		dto.setError(error == null ? null : error.getMessage());
	}
}
