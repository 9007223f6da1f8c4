/*
 * Service request that carries the key domain membership content and serves the issue, create and
 * delete actions for it. Content and group member holder are built on first use and kept for the
 * life of the object, so actions built from the same request share one content instance.
 * getBackendConnectedTo reads the token record on every call and returns null for an offline
 * token. The create and delete actions treat that null as not connected.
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
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueKeyDomainMembershipSharedServiceRequest extends ServiceRequestBase implements IssueKeyDomainMembership {

    public static final String PROCESS = "IssueKeyDomainMembership";

    private final Logger logger = LoggerFactory.getLogger(IssueKeyDomainMembershipSharedServiceRequest.class);

    protected IssueKeyDomainMembershipContent content;
    private CVCertificateHolder groupMember;

    public IssueKeyDomainMembershipSharedServiceRequest(ServiceRequestDTO dto) {
        super(dto);
    }

    public ServiceRequestAction getActionFor(JSONAction action) {
        // Dispatches on the exact action name; an unknown name yields null.
        if (action.action.equals(IssueKeyDomainMembershipAction.ACTION))
            return new IssueKeyDomainMembershipAction(this);
        else if (action.action.equals(CreateKeyDomainAction.ACTION))
            return new CreateKeyDomainAction(this);
        else if (action.action.equals(DeleteKeyDomainAction.ACTION))
            return new DeleteKeyDomainAction(this);
        return null;
    }

    @Override
    public IssueKeyDomainMembershipContent getContent() {
        if (content == null) {
            content = getContentView(IssueKeyDomainMembershipContent.class);
        }
        return content;
    }

    public String getTokenPath() {
        return getContent().getTokenPath();
    }

    @Override
    public CVCertificateHolder getGroupMember() {
        if (groupMember == null) {
            try (Handle handle = PKIDMContext.getJDBI().open()) {
                HolderDAO dao = handle.attach(HolderDAO.class);
                // The holder is read through a short-lived handle closed by try-with-resources;
                // only the built holder object is kept.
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
            // A zero online flag gives null even when a last-seen backend is recorded; otherwise
            // the stored last-seen value is returned.
            if (dto.getOnline() == 0)
                return null;
            return dto.getLastSeenAt();
        }
    }
}
