/*
 * Routes the JSON actions of a group-join service request to save, issue-membership, create-domain
 * and delete-domain handlers, and loads the request content, token path and group member holder on
 * demand. The content is parsed once from the request and cached. getTokenPath and getGroupMember
 * each open a short-lived JDBI handle only on first need, then cache the result in the content or
 * in the groupMember field. getBackendConnectedTo resolves the token path first, then reads that
 * token's online state.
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

public class JoinGroupSharedServiceRequest extends ServiceRequestBase implements IssueKeyDomainMembership {
	public static final String PROCESS = "JoinGroup";
	private final Logger logger = LoggerFactory.getLogger(JoinGroupSharedServiceRequest.class);

	protected IssueKeyDomainMembershipContent content;
	private CVCertificateHolder groupMember;

	public JoinGroupSharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	public ServiceRequestAction getActionFor(JSONAction action) {
		
		// Action strings are checked in turn, and any string not listed falls through to null.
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
		//do not manage other actions
		return null;
	}

	@Override
	public IssueKeyDomainMembershipContent getContent() {
		// Parsed on the first call only, so every later call returns the same instance and field
		// changes made through it persist for this request object.
		if (content == null) {
			content = getContentView(IssueKeyDomainMembershipContent.class);
		}
		return content;
	}
	
	/**
	 * Inizialize content.tokenPath only when required
	 */
	public String getTokenPath() {
		// The path is read from the token row found by tokenId and written into the cached
		// content, so the database is hit only while tokenPath is still null.
		if (getContent().getTokenPath() == null) {
			try (Handle handle = PKIDMContext.getJDBI().open();) {
				TokenDAO dao = handle.attach(TokenDAO.class);
				TokenDTO token = dao.getToken(getContent().getTokenId());
				getContent().tokenPath = token.getPath();
			}
		}
		return getContent().getTokenPath();
	}	
	
	@Override
	public CVCertificateHolder getGroupMember() {
		// The holder is loaded once by groupMemberHolderId and reused on later calls.
		if (groupMember == null) {
			try (Handle handle = PKIDMContext.getJDBI().open();) {
				HolderDAO dao = handle.attach(HolderDAO.class);
				HolderDTO hdto = dao.getHolder(getContent().groupMemberHolderId);
				groupMember = new CVCertificateHolder(hdto);
			}
		}
		return groupMember;
	}
	
	@Override
	public String getBackendConnectedTo() {
		return getBackendConnectedTo(getTokenPath());
	}
	
	@Override
	public String getBackendConnectedTo(String tokenPath) {
	    Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			TokenDAO dao = handle.attach(TokenDAO.class);
			TokenDTO dto = dao.getToken(tokenPath);
			// An online flag of 0 yields null instead of the token's last-seen value.
			if (dto.getOnline() == 0) {
				return null;
			}
			return dto.getLastSeenAt();
		}		
	}
	
}
