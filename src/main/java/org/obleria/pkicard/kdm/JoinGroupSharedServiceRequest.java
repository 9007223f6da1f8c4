/*
 * Represents a JoinGroup service request whose content is read lazily as a typed view and cached.
 * Incoming JSON action names are mapped to the matching action object. The token path and the
 * group member holder are fetched from the database on first use and then cached. Backend lookup
 * reports the token's last-seen value only while the token is online.
 */
package org.obleria.pkicard.kdm;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a Service Request of type "JoinGroup".
 */

public class JoinGroupSharedServiceRequest extends ServiceRequestBase implements IssueKeyDomainMembership {

	public static final String PROCESS = "JoinGroup";

	private final Logger logger = LoggerFactory.getLogger(JoinGroupSharedServiceRequest.class);

	/**
	 * Null until the first getContent call, after which the same view is reused.
	 */
	protected IssueKeyDomainMembershipContent content;

	/**
	 * Built from the holder record on the first getGroupMember call and kept for later calls.
	 */
	private CVCertificateHolder groupMember;

	/** 
	 * Constructor of class 
	 * @param dto The ServiceRequest DTO
	 */
	public JoinGroupSharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	/**
	 * Four action names are recognised; any other name yields null, so callers must handle a
	 * missing action.
	 */
	public ServiceRequestAction getActionFor(JSONAction action) {
		if (action.action.equals("action.save")) {
			return new ServiceRequestSaveAction(this);
		} 
		if (action.action.equals(IssueKeyDomainMembershipAction.ACTION)) {
			return new IssueKeyDomainMembershipAction(this);
		} 
		if (action.action.equals(CreateKeyDomainAction.ACTION)) {
			return new CreateKeyDomainAction(this);
		} 
		if (action.action.equals(DeleteKeyDomainAction.ACTION)) {
			return new DeleteKeyDomainAction(this);
		} 
		return null;
	}

	@Override
	public IssueKeyDomainMembershipContent getContent() {
		if (content==null) {
			content = getContentView(IssueKeyDomainMembershipContent.class);
		}
		return content;
	}

	@Override
	public String getTokenPath() {
		// When the content has no token path, it is looked up by token id and written back into
		// the content, so later calls skip the database.
		if (getContent().getTokenPath()==null) {
			Jdbi jdbi = PKIDMContext.getJDBI();
			try(Handle handle = jdbi.open()) {
				TokenDAO dao = handle.attach(TokenDAO.class);
				TokenDTO token =  dao.getToken(getContent().getTokenId());
				getContent().tokenPath = token.getPath();
			}
		}
		return getContent().getTokenPath();
	}

	@Override
	public CVCertificateHolder getGroupMember() {
		if (groupMember==null) {
			Jdbi jdbi = PKIDMContext.getJDBI();
			try(Handle handle = jdbi.open()) {
				HolderDAO dao = handle.attach(HolderDAO.class);
				// The holder is read by the id stored in the content.
				HolderDTO hdto =  dao.getHolder(getContent().groupMemberHolderId);
				groupMember = new CVCertificateHolder(hdto);
			}
		}
		return this.groupMember;
	}

	@Override
	public String getBackendConnectedTo() {
		// Resolving the path may itself query the database once.
		return getBackendConnectedTo(getTokenPath());
	}

	@Override
	public String getBackendConnectedTo(String tokenPath) {
		Jdbi jdbi = PKIDMContext.getJDBI();
		try(Handle handle = jdbi.open()) {
			TokenDAO dao = handle.attach(TokenDAO.class);
			TokenDTO dto =  dao.getToken(tokenPath);
			// An online flag of zero means the token is offline, giving null instead of its
			// last-seen value.
			if (dto.getOnline()==0) return null;
			return dto.getLastSeenAt(); 
		}
	}
}
