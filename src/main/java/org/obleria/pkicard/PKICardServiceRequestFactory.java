package org.obleria.pkicard;

import org.obleria.pkicard.escrow.create.CreateEscrowKeySharedServiceRequest;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowSharedServiceRequest;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowSharedServiceRequest;
import org.obleria.pkicard.groupsigner.CreateGroupSharedServiceRequest;
import org.obleria.pkicard.kdm.IssueKeyDomainMembershipSharedServiceRequest;
import org.obleria.pkicard.kdm.JoinGroupSharedServiceRequest;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * Entry point of the plug-in: the host creates the service requests of the processes served
 * here from their stored form.
 */
public class PKICardServiceRequestFactory {

    /**
     * Create the service request for the process named in the DTO.
     * 
     * @param dto The stored service request
     * @return The service request or <code>null</code> if the process is not served by this plug-in
     */
    public static ServiceRequest create(ServiceRequestDTO dto) {
        switch (dto.getProcess()) {
        case CreateGroupSharedServiceRequest.PROCESS:
            return new CreateGroupSharedServiceRequest(dto);
        case IssueKeyDomainMembershipSharedServiceRequest.PROCESS:
            return new IssueKeyDomainMembershipSharedServiceRequest(dto);
        case JoinGroupSharedServiceRequest.PROCESS:
            return new JoinGroupSharedServiceRequest(dto);
        case CreateEscrowKeySharedServiceRequest.PROCESS:
            return new CreateEscrowKeySharedServiceRequest(dto);
        case SendKeyToEscrowSharedServiceRequest.PROCESS:
            return new SendKeyToEscrowSharedServiceRequest(dto);
        case ReceiveKeyFromEscrowSharedServiceRequest.PROCESS:
            return new ReceiveKeyFromEscrowSharedServiceRequest(dto);
        default:
            return null;
        }
    }
}
