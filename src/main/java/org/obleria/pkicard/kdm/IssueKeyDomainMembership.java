package org.obleria.pkicard.kdm;

import org.obleria.pkicard.BackendToken;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * A ServiceRequest for issuing Key Domain Membership
 */
public interface IssueKeyDomainMembership extends ServiceRequest, BackendToken {
    /**
     * 
     * @return the content
     */
    public IssueKeyDomainMembershipContent getContent();

    /**
     * 
     * @return the group member
     */
    public CVCertificateHolder getGroupMember();

    /**
     * Return the identifier of the instance of the service at which the service request is pinned
     * @return the identifier. A null value for the identifier indicates that a reconnection is
     * necessary.
     */
    public String getBackendConnectedTo();

    /**
     * 
     * Return the identifier of the instance of the service at which the service request is pinned
     * @param tokenPath the path of the token
     * @return the identifier. A null value for the identifier indicates that a reconnection is
     * necessary.
     */
    public String getBackendConnectedTo(String tokenPath);
}
