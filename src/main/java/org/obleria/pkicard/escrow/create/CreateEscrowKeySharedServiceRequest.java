/*
 * Service request for the CreateEscrowKey process. It parses its content view on first use and
 * caches it, maps incoming JSON action names to a save action or the escrow target key action, and
 * supplies the token path for BackendToken.
 */
package org.obleria.pkicard.escrow.create;

import org.obleria.pkicard.BackendToken;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateEscrowKeySharedServiceRequest extends ServiceRequestBase implements BackendToken {

	public static final String PROCESS = "CreateEscrowKey";
	
	private final Logger logger = LoggerFactory.getLogger(CreateEscrowKeySharedServiceRequest.class);	
	
	private CreateEscrowKeyContent content;
	
	public CreateEscrowKeySharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	@Override
	public CreateEscrowKeyContent getContent() {
		// Parsed once. Later callers share this object, so changes made to it, such as setting the
		// escrow holder id, stay visible.
		if (content == null) {
			content = getContentView(CreateEscrowKeyContent.class);
		}
		
		return content;
	}


	/**
	 * Action names other than the two below give null.
	 */
	public ServiceRequestAction getActionFor(JSONAction action) {
		if (action.action.equals("action.save")) {
			return new ServiceRequestSaveAction(this);
		}

		if (action.action.equals(CreateEscrowTargetKeyAction.ACTION)) {
			return new CreateEscrowTargetKeyAction(this);
		}
				
		return null;
	}		

	
	@Override
	public String getTokenPath() {
		return getContent().tokenPath;
	}	

}
