/*
 * Handles a service request that creates a group signer on a SmartCard-HSM token, and maps
 * incoming UI actions to save, key domain enumeration or signer creation. The request content is
 * deserialized once into a CreateSignerContent view and cached, and the token path is read from
 * that view. Key domain enumeration fills the view's list with the default domain at index 0,
 * followed by the created domains. getKeyDomain resolves the selected index against that list, so
 * it returns null until enumeration has run.
 */
package org.obleria.pkicard.groupsigner;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;

import java.util.ArrayList;
import java.util.List;

import org.obleria.pkicard.BackendToken;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.json.JSONKeyDomain;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.obleria.pkidm.subject.TrustCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateGroupSharedServiceRequest extends ServiceRequestBase implements BackendToken {
	public static final String PROCESS = "CreateGroup";
	private final Logger logger = LoggerFactory.getLogger(CreateGroupSharedServiceRequest.class);
	private TrustCenter trustCenter;
	private CreateSignerContent signerContent;

	public CreateGroupSharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	@Override
	public ServiceRequestAction getActionFor(JSONAction action) {
		// Any action name not matched below yields null.
		if (action.action.equals("action.save"))
			return (new ServiceRequestSaveAction(this));
		if (action.action.equals(EnumerateKeyDomains.ACTION))
			return (new EnumerateKeyDomains(this));
		if (action.action.equals(CreateGroupSignerAction.ACTION))
			return (new CreateGroupSignerAction(this));
		return (null);
	}

	public TrustCenter getTrustCenter() {
		// The trust center is looked up by recipient id on first use and then cached.
		if (trustCenter == null) {
			trustCenter = PKIDMContext.getSubjectFactoryRegistry().getById(getRecipientId(), TrustCenter.class);
		}
		return (trustCenter);
	}

	@Override
	public CreateSignerContent getContent() {
		// The same cached view is returned each time, so setKeyDomains and the actions all change
		// one shared object.
		if (signerContent == null)
			signerContent = getContentView(CreateSignerContent.class);
		return (signerContent);
	}

	@Override
	public String getTokenPath() {
		return (getContent().getTokenPath());
	}

	public void setKeyDomains(byte[] defaultKDUID, List<KeyDomain> keyDomains) {
		CreateSignerContent content = getContent();
		// One extra slot is reserved for the default entry. For example, three enumerated domains
		// of which two are created give a list of three: "Default" at index 0, then the two
		// created domains in enumeration order.
		content.keyDomainList = new ArrayList<JSONKeyDomain>(keyDomains.size() + 1);
		content.keyDomainList.add(new JSONKeyDomain(defaultKDUID, "Default"));
		for (KeyDomain kd : keyDomains) {
			if (kd.isCreated())
				content.keyDomainList.add(new JSONKeyDomain(kd));
		}
	}

	public JSONKeyDomain getKeyDomain() {
		CreateSignerContent content = getContent();
		if ((content.keyDomainList == null) || (content.keyDomain == null))
			return (null);
		// keyDomain is an index into keyDomainList, not a UID: 0 selects the default domain, and
		// any negative or too-large index gives null.
		int id = getContent().getKeyDomain().intValue();
		if ((id < 0) || (id >= getContent().keyDomainList.size()))
			return (null);
		return (getContent().keyDomainList.get(id));
	}
}
