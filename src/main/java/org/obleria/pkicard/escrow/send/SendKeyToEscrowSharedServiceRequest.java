package org.obleria.pkicard.escrow.send;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.BackendToken;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;

/**
 * Service request for sending keys of a token to escrow. Its escrow holder and content are
 * loaded lazily and cached for the life of this object.
 */
public class SendKeyToEscrowSharedServiceRequest extends ServiceRequestBase implements BackendToken {

	public static final String PROCESS = "SendKeyToEscrow";

	private KeyEscrow keyEscrowHolder;
	private SendKeyToEscrowContent content;

	public SendKeyToEscrowSharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	/**
	 * Loaded from the holder id in the content on first use; later calls return the same instance.
	 */
	public KeyEscrow getKeyEscrowHolder() {
		if (keyEscrowHolder == null) {
			try (Handle handle = PKIDMContext.getJDBI().open()) {
				HolderDAO dao = handle.attach(HolderDAO.class);
				HolderDTO holder = dao.getHolder(getContent().keyEscrowHolderId);

				keyEscrowHolder = new KeyEscrow(holder);
			}
		}
		return keyEscrowHolder;
	}

	/**
	 * The content view is created once, so the aliases written by EnumerateKeysAction are the ones
	 * SendKeyToEscrowAction reads.
	 */
	@Override
	public SendKeyToEscrowContent getContent() {
		if (content == null) {
			content = getContentView(SendKeyToEscrowContent.class);
		}
		return content;
	}

	@Override
	public String getTokenPath() {
		return getContent().getTokenPath();
	}

	/**
	 * Maps an action name to a new action bound to this request; unknown names yield null.
	 */
	public ServiceRequestAction getActionFor(JSONAction action) {
		if (action.action.equals("action.save")) {
			return new ServiceRequestSaveAction(this);
		}

		if (action.action.equals(EnumerateKeysAction.ACTION)) {
			return new EnumerateKeysAction(this);
		}

		if (action.action.equals(SendKeyToEscrowAction.ACTION)) {
			return new SendKeyToEscrowAction(this);
		}

		return null;
	}

}
