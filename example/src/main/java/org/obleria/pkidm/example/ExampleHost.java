/*
 * Plays the host server's part for the plug-in, and no more: it sets up a context with a trust
 * center and four stand-in tokens, creates each service request through the plug-in's factory
 * from its stored form and runs every job of the plug-in in order, printing what each action did.
 */
package org.obleria.pkidm.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obleria.pkicard.PKICardServiceRequestFactory;
import org.obleria.pkicard.escrow.create.CreateEscrowKeyContent;
import org.obleria.pkicard.escrow.create.CreateEscrowTargetKeyAction;
import org.obleria.pkicard.escrow.receive.GenerateExchangeKeyAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowSharedServiceRequest;
import org.obleria.pkicard.escrow.receive.RewrapKeyForReceiverAction;
import org.obleria.pkicard.escrow.send.EnumerateKeysAction;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowAction;
import org.obleria.pkicard.groupsigner.CreateGroupSignerAction;
import org.obleria.pkicard.groupsigner.CreateSignerContent;
import org.obleria.pkicard.groupsigner.EnumerateKeyDomains;
import org.obleria.pkicard.kdm.CreateKeyDomainAction;
import org.obleria.pkicard.kdm.DeleteKeyDomainAction;
import org.obleria.pkicard.kdm.IssueKeyDomainMembershipAction;
import org.obleria.pkicard.kdm.IssueKeyDomainMembershipContent;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.RoleDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.subject.TrustCenter;

public class ExampleHost {

	private static final String BACKEND = "hsmservice-1";
	private static final Long TRUST_CENTER_ID = 1L;
	private static final Long CA_ROLE_ID = 10L;
	private static final Long USER_ID = 100L;

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Map<ServiceRequest, ServiceRequestDTO> STORED = new HashMap<>();

	public static void main(String[] args) throws Exception {
		PKIDMContext.setUp();
		PKIDMContext.getSubjectFactoryRegistry().register(TRUST_CENTER_ID, new TrustCenter(CA_ROLE_ID));
		PKIDMContext.getJDBI().useExtension(RoleDAO.class, dao -> dao.assignRole(USER_ID, CA_ROLE_ID));

		SmartCardHSMCardService group = connect("GROUP");
		SmartCardHSMCardService escrow = connect("ESCROW");
		SmartCardHSMCardService source = connect("SOURCE");
		SmartCardHSMCardService receiver = connect("RECEIVER");

		// A group signer on the group token, in the default key domain the user picks
		ServiceRequest createGroup = request("CreateGroup", Map.of("tokenPath", group.getId(), "holderName", "KEYGROUP", "label", "Key group"));
		run(createGroup, EnumerateKeyDomains.ACTION);
		((CreateSignerContent) createGroup.getContent()).setKeyDomain(0L);
		run(createGroup, CreateGroupSignerAction.ACTION);
		run(createGroup, "action.save");
		Long groupSignerHolderId = ((CreateSignerContent) createGroup.getContent()).getHolderId();

		// The group token joins its own group, the other tokens become members
		ServiceRequest joinGroup = request("JoinGroup", membership(groupSignerHolderId, group));
		run(joinGroup, IssueKeyDomainMembershipAction.ACTION);
		run(joinGroup, CreateKeyDomainAction.ACTION);
		String keyDomainUID = ((IssueKeyDomainMembershipContent) joinGroup.getContent()).keyDomainUID;
		for (SmartCardHSMCardService member : List.of(escrow, source, receiver)) {
			ServiceRequest issue = request("IssueKeyDomainMembership", membership(groupSignerHolderId, member));
			run(issue, IssueKeyDomainMembershipAction.ACTION);
			run(issue, CreateKeyDomainAction.ACTION);
		}
		System.out.println("Key domain " + keyDomainUID + " is held by "
				+ PKIDMContext.getHSMService().getKeyDomainTokens(HexString.parseHexString(keyDomainUID)));

		// The escrow key in the group's key domain on the escrow token
		ServiceRequest createEscrow = request("CreateEscrowKey", Map.of("tokenPath", escrow.getId(), "keyDomain", keyDomainUID,
				"holderName", "KEYESCROW", "groupSignerHolderId", groupSignerHolderId));
		run(createEscrow, CreateEscrowTargetKeyAction.ACTION);
		run(createEscrow, "action.save");
		Long keyEscrowHolderId = ((CreateEscrowKeyContent) createEscrow.getContent()).keyEscrowHolderId;

		// The user of the source token makes two keys in the group's key domain
		generateKey(source, "Document Signer", keyDomainUID);
		generateKey(source, "Mail Decryption", keyDomainUID);

		ServiceRequest send = request("SendKeyToEscrow", Map.of("tokenPath", source.getId(), "keyEscrowHolderId", keyEscrowHolderId));
		run(send, EnumerateKeysAction.ACTION);
		run(send, SendKeyToEscrowAction.ACTION);
		run(send, "action.save");

		// The keys in escrow as the host lists them for the receiving user to choose from
		List<Long> escrowed = PKIDMContext.getJDBI().withHandle(h -> h.createQuery("SELECT id FROM keyescrow ORDER BY id").mapTo(Long.class).list());
		ServiceRequest receive = request("ReceiveKeyFromEscrow", Map.of("tokenPath", receiver.getId(), "keyEscrowHolderId", keyEscrowHolderId,
				"keysToImport", escrowed));
		run(receive, GenerateExchangeKeyAction.ACTION);
		System.out.println("Requesting user is CA officer: " + ((ReceiveKeyFromEscrowSharedServiceRequest) receive).isCAOfficer());
		run(receive, RewrapKeyForReceiverAction.ACTION);
		run(receive, ReceiveKeyFromEscrowAction.ACTION);
		run(receive, "action.save");

		// The group token's own key domain holds no keys and can go again
		run(joinGroup, DeleteKeyDomainAction.ACTION);

		System.out.println("Aliases on the receiver: " + receiver.getAliases());
	}

	/**
	 * Attach a new token to the HSM service and log in, as its user would.
	 */
	private static SmartCardHSMCardService connect(String deviceName) throws Exception {
		SmartCardHSMCardService service = new SmartCardHSMCardService(deviceName);
		service.login();
		PKIDMContext.getHSMService().connect(BACKEND, new SmartCardHSMProvider(service));
		return service;
	}

	/**
	 * Store a service request with its content and create it through the plug-in.
	 */
	private static ServiceRequest request(String process, Map<String, Object> content) throws Exception {
		ServiceRequestDTO dto = new ServiceRequestDTO((long) STORED.size() + 1, process, TRUST_CENTER_ID, USER_ID, MAPPER.writeValueAsString(content));
		ServiceRequest serviceRequest = PKICardServiceRequestFactory.create(dto);
		STORED.put(serviceRequest, dto);
		System.out.println();
		System.out.println("Service request " + dto.getId() + " " + process);
		return serviceRequest;
	}

	/**
	 * The content of a membership request for the member token. As the host's enrolment does,
	 * a holder for the member is made under the group signer's holder.
	 */
	private static Map<String, Object> membership(Long groupSignerHolderId, SmartCardHSMCardService member) throws Exception {
		HolderDTO holder = new HolderDTO();
		holder.setParentId(groupSignerHolderId);
		holder.setCertificateType(1);
		holder.setName(member.getCertificateChain()[0].getCertificateHolderReference().getHolder());
		Long memberHolderId = PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.create(holder)).getId();
		return Map.of("tokenPath", member.getId(), "groupSignerHolderId", groupSignerHolderId, "groupMemberHolderId", memberHolderId);
	}

	private static void run(ServiceRequest serviceRequest, String actionName) throws Exception {
		JSONActionResult result = serviceRequest.getActionFor(new JSONAction(actionName)).execute();
		ServiceRequestDTO dto = STORED.get(serviceRequest);
		System.out.println("  " + actionName + ": " + result.state + (result.detail == null ? "" : " (" + result.detail + ")"));
		System.out.println("    status \"" + dto.getStatusInfo() + "\", life cycle " + dto.getLifeCycle()
				+ (dto.getError() == null ? "" : ", error \"" + dto.getError() + "\""));
		System.out.println("    content " + dto.getContent());
	}

	/**
	 * Generate a key on the token in the key domain with the UID, as the token's user would.
	 */
	private static void generateKey(SmartCardHSMCardService service, String label, String keyDomainUID) throws Exception {
		SmartCardHSMECPrivateKeySpec spec = new SmartCardHSMECPrivateKeySpec(service.getCertificateChain()[0].getECParameterSpec());
		for (KeyDomain keyDomain : service.getKeyDomains()) {
			if (keyDomain.isCreated() && Arrays.equals(keyDomain.getKeyDomainUID(), HexString.parseHexString(keyDomainUID))) {
				spec.setKeyDomain(keyDomain);
			}
		}
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", PKIDMContext.getHSMService().getProvider(service.getId()));
		kpg.initialize(new SmartCardHSMParameterSpec(label, spec), null);
		kpg.generateKeyPair();
		System.out.println();
		System.out.println("Key \"" + label + "\" generated on " + service.getId());
	}
}
