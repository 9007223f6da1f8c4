/*
 * Gives each test a fresh PKIDMContext with a trust center whose CA role the test user holds, and
 * builds the emulated tokens and service requests the tests drive. Requests are made through
 * PKICardServiceRequestFactory from DTOs kept in a map, so a test can read back what actions
 * stored and rebuild a request from that stored form. The helpers chain into setUpEscrow in a
 * fixed order: connected tokens, a group signer, key domain memberships, the escrow key, then the
 * source keys. Each step needs ids or UIDs from the one before.
 */
package org.obleria.pkicard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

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

import org.jdbi.v3.core.Handle;
import org.junit.jupiter.api.BeforeEach;
import org.obleria.pkicard.escrow.create.CreateEscrowKeyContent;
import org.obleria.pkicard.groupsigner.CreateSignerContent;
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

/**
 * Plays the host for the tests: a fresh context for each test with a trust center whose CA role
 * the requesting user holds, tokens attached to the HSM service and requests created through the
 * plug-in's factory.
 */
abstract class PKICardTestBase {

	static final String BACKEND = "hsmservice-test";
	static final Long TRUST_CENTER_ID = 1L;
	static final Long CA_ROLE_ID = 10L;
	static final Long USER_ID = 100L;

	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Maps each request object to the DTO behind it. afresh maps the rebuilt request to the same
	 * DTO, so the old and new requests share one stored form.
	 */
	private final Map<ServiceRequest, ServiceRequestDTO> stored = new HashMap<>();

	SmartCardHSMCardService group;
	SmartCardHSMCardService escrow;
	SmartCardHSMCardService source;
	SmartCardHSMCardService receiver;
	Long groupSignerHolderId;
	String keyDomainUID;
	Long keyEscrowHolderId;

	/**
	 * JUnit runs this before the BeforeEach methods of subclasses such as KeyEscrowTest, so the
	 * context exists when they build tokens.
	 */
	@BeforeEach
	void setUpContext() {
		PKIDMContext.setUp();
		PKIDMContext.getSubjectFactoryRegistry().register(TRUST_CENTER_ID, new TrustCenter(CA_ROLE_ID));
		PKIDMContext.getJDBI().useExtension(RoleDAO.class, dao -> dao.assignRole(USER_ID, CA_ROLE_ID));
	}

	/**
	 * login only sets the emulated token's authenticated flag. Every token in these tests is made
	 * with login true.
	 */
	static SmartCardHSMCardService token(String name, boolean login) throws Exception {
		SmartCardHSMCardService service = new SmartCardHSMCardService(name);
		if (login) {
			service.login();
		}
		connect(service);
		return service;
	}

	static void connect(SmartCardHSMCardService service) throws Exception {
		PKIDMContext.getHSMService().connect(BACKEND, new SmartCardHSMProvider(service));
	}

	static SmartCardHSMProvider provider(SmartCardHSMCardService service) throws Exception {
		// The provider is looked up by the token path from getId, not by the service object, so
		// the token must have gone through connect.
		return PKIDMContext.getHSMService().getProvider(service.getId());
	}

	static void setOffline() {
		PKIDMContext.getJDBI().useHandle(h -> h.execute("UPDATE token SET online = 0"));
	}

	ServiceRequest request(String process, Map<String, Object> content) throws Exception {
		return request(process, USER_ID, content);
	}

	ServiceRequest request(String process, Long userId, Map<String, Object> content) throws Exception {
		// The id is the map size plus one. A first request gets 1; an afresh call then adds a
		// second entry, so the next request gets 3. Ids stay distinct because entries are never
		// removed.
		ServiceRequestDTO dto = new ServiceRequestDTO((long) stored.size() + 1, process, TRUST_CENTER_ID, userId, MAPPER.writeValueAsString(content));
		ServiceRequest serviceRequest = PKICardServiceRequestFactory.create(dto);
		stored.put(serviceRequest, dto);
		return serviceRequest;
	}

	ServiceRequestDTO stored(ServiceRequest serviceRequest) {
		return stored.get(serviceRequest);
	}

	/**
	 * The request created afresh from its stored form, as the host does for each action, after
	 * the user's choice is written into the stored content.
	 */
	ServiceRequest afresh(ServiceRequest serviceRequest, String name, Object value) throws Exception {
		ServiceRequestDTO dto = stored(serviceRequest);
		// Reads the stored JSON, sets or replaces the one field and writes it back into the same
		// DTO, so stored() on the old request sees the change too.
		dto.setContent(MAPPER.writeValueAsString(((ObjectNode) MAPPER.readTree(dto.getContent())).putPOJO(name, value)));
		ServiceRequest fresh = PKICardServiceRequestFactory.create(dto);
		stored.put(fresh, dto);
		return fresh;
	}

	static JSONActionResult run(ServiceRequest serviceRequest, String action) {
		// The result is returned unchecked, so tests that expect a failure can inspect its state
		// and detail.
		return serviceRequest.getActionFor(new JSONAction(action)).execute();
	}

	static void assertCompleted(JSONActionResult result) {
		// The detail becomes the assertion message, so a failed action shows its reason in the
		// test report.
		assertEquals("COMPLETED", result.state, result.detail);
	}

	static void assertFailed(String detail, JSONActionResult result) {
		assertEquals("FAILED", result.state);
		assertEquals(detail, result.detail);
	}

	static HolderDTO holder(Long id) {
		return PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.getHolder(id));
	}

	/**
	 * A group signer in the default key domain of the token; returns the CreateGroup request.
	 */
	ServiceRequest createGroup(SmartCardHSMCardService token, String holderName) throws Exception {
		ServiceRequest createGroup = request("CreateGroup", Map.of("tokenPath", token.getId(), "holderName", holderName, "label", holderName));
		assertCompleted(run(createGroup, "action.kess.enumeratekeydomains"));
		// The choice of domain 0 goes through afresh because the host writes the user's choice
		// into stored content between actions. The rebuilt request is returned, and its content
		// holds the new holder id.
		createGroup = afresh(createGroup, "keyDomain", 0);
		assertCompleted(run(createGroup, "action.signer.create"));
		return createGroup;
	}

	static Long holderId(ServiceRequest createGroup) {
		return ((CreateSignerContent) createGroup.getContent()).getHolderId();
	}

	/**
	 * The membership request for the member token, with the member's holder made under the group
	 * signer's holder as the host's enrolment does.
	 */
	ServiceRequest membership(String process, Long groupSignerHolderId, SmartCardHSMCardService member) throws Exception {
		HolderDTO holder = new HolderDTO();
		holder.setParentId(groupSignerHolderId);
		holder.setCertificateType(1);
		// The holder part of the device's certificate holder reference, without the five-character
		// sequence number: ESCROW00001 gives ESCROW.
		holder.setName(member.getCertificateChain()[0].getCertificateHolderReference().getHolder());
		Long memberId = PKIDMContext.getJDBI().withExtension(HolderDAO.class, dao -> dao.create(holder)).getId();
		return request(process, Map.of("tokenPath", member.getId(), "groupSignerHolderId", groupSignerHolderId, "groupMemberHolderId", memberId));
	}

	/**
	 * Issue a membership and create the key domain on the member; returns the key domain UID.
	 */
	String joinKeyDomain(Long groupSignerHolderId, SmartCardHSMCardService member) throws Exception {
		// Both actions run in this order on the one issue request, and its content then holds the
		// UID of the created domain.
		ServiceRequest issue = membership("IssueKeyDomainMembership", groupSignerHolderId, member);
		assertCompleted(run(issue, "action.kess.kdm.issue"));
		assertCompleted(run(issue, "action.kess.kdm.createkd"));
		return ((IssueKeyDomainMembershipContent) issue.getContent()).keyDomainUID;
	}

	Long createEscrowKey(SmartCardHSMCardService escrow, String keyDomainUID, Long groupSignerHolderId) throws Exception {
		ServiceRequest createEscrow = request("CreateEscrowKey", Map.of("tokenPath", escrow.getId(), "keyDomain", keyDomainUID,
				"holderName", "ESCROWKEY", "groupSignerHolderId", groupSignerHolderId));
		assertCompleted(run(createEscrow, "action.kess.createEscrow"));
		return ((CreateEscrowKeyContent) createEscrow.getContent()).keyEscrowHolderId;
	}

	/**
	 * A key made by the token's user in the key domain with the UID, or in the default domain for
	 * null.
	 */
	static void generateKey(SmartCardHSMCardService token, String label, String keyDomainUID, byte[] algorithms) throws Exception {
		// The curve comes from the token's device certificate. A null UID, or one that none of the
		// token's key domains has, leaves the spec's key domain unset, so the key silently goes to
		// the default domain. The tests then find the key under its label.
		SmartCardHSMECPrivateKeySpec spec = new SmartCardHSMECPrivateKeySpec(token.getCertificateChain()[0].getECParameterSpec());
		spec.setAlgorithmList(algorithms);
		for (KeyDomain keyDomain : token.getKeyDomains()) {
			if (keyDomainUID != null && Arrays.equals(keyDomain.getKeyDomainUID(), HexString.parseHexString(keyDomainUID))) {
				spec.setKeyDomain(keyDomain);
			}
		}
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", provider(token));
		kpg.initialize(new SmartCardHSMParameterSpec(label, spec), null);
		kpg.generateKeyPair();
	}

	/**
	 * A group whose key domain the escrow, source and receiver tokens hold, an escrow key on the
	 * escrow token and two keys of the source token's user in the key domain.
	 */
	void setUpEscrow() throws Exception {
		// The group token only hosts the group signer, whose holder id the memberships and the
		// escrow key need.
		group = token("GROUP", true);
		escrow = token("ESCROW", true);
		source = token("SOURCE", true);
		receiver = token("RECEIVER", true);
		groupSignerHolderId = holderId(createGroup(group, "GROUPA"));
		// Only the escrow token's UID is kept and is used for the source keys too, relying on
		// tokens that join one group sharing one key domain UID.
		keyDomainUID = joinKeyDomain(groupSignerHolderId, escrow);
		joinKeyDomain(groupSignerHolderId, source);
		joinKeyDomain(groupSignerHolderId, receiver);
		keyEscrowHolderId = createEscrowKey(escrow, keyDomainUID, groupSignerHolderId);
		generateKey(source, "key1", keyDomainUID, null);
		// key1 gets no algorithm list and key2 a one-byte one; enumerateKeysListsKeysForEscrowOnly
		// still expects key2 to be offered for escrow.
		generateKey(source, "key2", keyDomainUID, new byte[] { (byte) 0x92 });
	}

	ServiceRequest sendToEscrow() throws Exception {
		// No aliases are given, so enumeratekeys must run first and sendtoescrow then sends what
		// it listed: key1 and key2 after setUpEscrow.
		ServiceRequest send = request("SendKeyToEscrow", Map.of("tokenPath", source.getId(), "keyEscrowHolderId", keyEscrowHolderId));
		assertCompleted(run(send, "action.kess.enumeratekeys"));
		assertCompleted(run(send, "action.kess.sendtoescrow"));
		return send;
	}

	ServiceRequest receive(SmartCardHSMCardService token) throws Exception {
		// keysToImport takes the escrow ids at the moment of the call, so it is empty unless
		// sendToEscrow ran before.
		return request("ReceiveKeyFromEscrow", Map.of("tokenPath", token.getId(), "keyEscrowHolderId", keyEscrowHolderId, "keysToImport", escrowIds()));
	}

	static List<Long> escrowIds() {
		// Ordered by id, so index 0 is the first stored row, which after sendToEscrow holds key1.
		return PKIDMContext.getJDBI().withHandle((Handle h) -> h.createQuery("SELECT id FROM keyescrow ORDER BY id").mapTo(Long.class).list());
	}
}
