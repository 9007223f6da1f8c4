/*
 * Plays the host server's part for the plug-in, and no more: it sets up a context with a trust
 * center and four stand-in tokens and runs every job of the plug-in in order, printing what each
 * action did. As the host does, it keeps each service request in its stored form only and creates
 * it afresh through the plug-in's factory for every action.
 */
package org.obleria.pkidm.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.obleria.pkicard.PKICardServiceRequestFactory;
import org.obleria.pkicard.escrow.create.CreateEscrowTargetKeyAction;
import org.obleria.pkicard.escrow.receive.GenerateExchangeKeyAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowSharedServiceRequest;
import org.obleria.pkicard.escrow.receive.RewrapKeyForReceiverAction;
import org.obleria.pkicard.escrow.send.EnumerateKeysAction;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowAction;
import org.obleria.pkicard.groupsigner.CreateGroupSignerAction;
import org.obleria.pkicard.groupsigner.EnumerateKeyDomains;
import org.obleria.pkicard.kdm.CreateKeyDomainAction;
import org.obleria.pkicard.kdm.DeleteKeyDomainAction;
import org.obleria.pkicard.kdm.IssueKeyDomainMembershipAction;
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
	private static final List<ServiceRequestDTO> STORED = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		PKIDMContext.setUp();
		PKIDMContext.getSubjectFactoryRegistry().register(TRUST_CENTER_ID, new TrustCenter(CA_ROLE_ID));
		PKIDMContext.getJDBI().useExtension(RoleDAO.class, dao -> dao.assignRole(USER_ID, CA_ROLE_ID));

		SmartCardHSMCardService group = connect("GROUP");
		SmartCardHSMCardService escrow = connect("ESCROW");
		SmartCardHSMCardService source = connect("SOURCE");
		SmartCardHSMCardService receiver = connect("RECEIVER");

		// A group signer on the group token, in the default key domain the user picks
		ServiceRequestDTO createGroup = request("CreateGroup", Map.of("tokenPath", group.getId(), "holderName", "KEYGROUP", "label", "Key group"));
		run(createGroup, EnumerateKeyDomains.ACTION);
		createGroup.setContent(MAPPER.writeValueAsString(((ObjectNode) content(createGroup)).put("keyDomain", 0)));
		run(createGroup, CreateGroupSignerAction.ACTION);
		run(createGroup, "action.save");
		Long groupSignerHolderId = content(createGroup).get("holderId").asLong();

		// The group token joins its own group, the other tokens become members
		ServiceRequestDTO joinGroup = request("JoinGroup", membership(groupSignerHolderId, group));
		run(joinGroup, IssueKeyDomainMembershipAction.ACTION);
		run(joinGroup, CreateKeyDomainAction.ACTION);
		String keyDomainUID = content(joinGroup).get("keyDomainUID").asText();
		for (SmartCardHSMCardService member : List.of(escrow, source, receiver)) {
			ServiceRequestDTO issue = request("IssueKeyDomainMembership", membership(groupSignerHolderId, member));
			run(issue, IssueKeyDomainMembershipAction.ACTION);
			run(issue, CreateKeyDomainAction.ACTION);
		}
		System.out.println("Key domain " + keyDomainUID + " is held by "
				+ PKIDMContext.getHSMService().getKeyDomainTokens(HexString.parseHexString(keyDomainUID)));

		// The escrow key in the group's key domain on the escrow token
		ServiceRequestDTO createEscrow = request("CreateEscrowKey", Map.of("tokenPath", escrow.getId(), "keyDomain", keyDomainUID,
				"holderName", "KEYESCROW", "groupSignerHolderId", groupSignerHolderId));
		run(createEscrow, CreateEscrowTargetKeyAction.ACTION);
		run(createEscrow, "action.save");
		Long keyEscrowHolderId = content(createEscrow).get("keyEscrowHolderId").asLong();

		// The user of the source token makes two keys in the group's key domain
		generateKey(source, "Document Signer", keyDomainUID);
		generateKey(source, "Mail Decryption", keyDomainUID);

		ServiceRequestDTO send = request("SendKeyToEscrow", Map.of("tokenPath", source.getId(), "keyEscrowHolderId", keyEscrowHolderId));
		run(send, EnumerateKeysAction.ACTION);
		run(send, SendKeyToEscrowAction.ACTION);
		run(send, "action.save");

		// The keys in escrow as the host lists them for the receiving user to choose from
		List<Long> escrowed = PKIDMContext.getJDBI().withHandle(h -> h.createQuery("SELECT id FROM keyescrow ORDER BY id").mapTo(Long.class).list());
		ServiceRequestDTO receive = request("ReceiveKeyFromEscrow", Map.of("tokenPath", receiver.getId(), "keyEscrowHolderId", keyEscrowHolderId,
				"keysToImport", escrowed));
		run(receive, GenerateExchangeKeyAction.ACTION);
		System.out.println("Requesting user is CA officer: " + ((ReceiveKeyFromEscrowSharedServiceRequest) PKICardServiceRequestFactory.create(receive)).isCAOfficer());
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
	 * Store a service request with its content.
	 */
	private static ServiceRequestDTO request(String process, Map<String, Object> content) throws Exception {
		ServiceRequestDTO dto = new ServiceRequestDTO((long) STORED.size() + 1, process, TRUST_CENTER_ID, USER_ID, MAPPER.writeValueAsString(content));
		STORED.add(dto);
		System.out.println();
		System.out.println("Service request " + dto.getId() + " " + process);
		return dto;
	}

	private static JsonNode content(ServiceRequestDTO dto) throws Exception {
		return MAPPER.readTree(dto.getContent());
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

	/**
	 * Create the service request afresh from its stored form through the plug-in and run the action.
	 */
	private static void run(ServiceRequestDTO dto, String actionName) throws Exception {
		ServiceRequest serviceRequest = PKICardServiceRequestFactory.create(dto);
		JSONActionResult result = serviceRequest.getActionFor(new JSONAction(actionName)).execute();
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
