/*
 * Checks the rules the card actions share, on tokens and requests set up by the test base: an
 * offline token is left untouched, a different token is refused, a token without login is refused,
 * missing content fails the precondition check, and unknown processes or action names give null.
 * cardActions builds a request for each card action, so each test can loop over all of them by
 * name. The save action is checked on its own.
 */
package org.obleria.pkicard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obleria.pkicard.groupsigner.CreateSignerContent;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.json.JSONKeyDomain;
import org.obleria.pkidm.servicerequest.ServiceRequest;

class CardActionRulesTest extends PKICardTestBase {

	/**
	 * A request for each card action that works on a token, keyed by action name.
	 */
	private Map<String, ServiceRequest> cardActions(SmartCardHSMCardService token) throws Exception {
		ServiceRequest createGroup = request("CreateGroup", Map.of("tokenPath", token.getId(), "holderName", "GROUPB", "label", "B", "keyDomain", 0));
		((CreateSignerContent) createGroup.getContent()).keyDomainList = List.of(new JSONKeyDomain(token.getDefaultKeyDomainUID(), "Default"));
		ServiceRequest join = membership("JoinGroup", groupSignerHolderId, token);
		Map<String, ServiceRequest> actions = new LinkedHashMap<>();
		actions.put("action.kess.enumeratekeydomains", createGroup);
		actions.put("action.signer.create", createGroup);
		actions.put("action.kess.kdm.createkd", join);
		actions.put("action.kess.kdm.deletekd", join);
		actions.put("action.kess.createEscrow", request("CreateEscrowKey", Map.of("tokenPath", token.getId(), "keyDomain", keyDomainUID,
				"holderName", "ESCROWKEY", "groupSignerHolderId", groupSignerHolderId)));
		// The alias is given up front, so sendtoescrow has a key to send without enumeratekeys
		// running first.
		ServiceRequest send = request("SendKeyToEscrow", Map.of("tokenPath", token.getId(), "keyEscrowHolderId", keyEscrowHolderId, "aliases", List.of("key1")));
		actions.put("action.kess.enumeratekeys", send);
		actions.put("action.kess.sendtoescrow", send);
		ServiceRequest receive = receive(token);
		actions.put("action.kess.generateexchangekey", receive);
		actions.put("action.kess.rewrapforreceiver", receive);
		actions.put("action.kess.receivefromescrow", receive);
		return actions;
	}

	@Test
	void offlineTokensAreNotTouched() throws Exception {
		setUpEscrow();
		sendToEscrow();
		Map<String, ServiceRequest> actions = cardActions(source);
		List<List<String>> aliases = List.of(group.getAliases(), escrow.getAliases(), source.getAliases(), receiver.getAliases());

		// Each action is expected to report PENDING and leave the stored status info null. The
		// base card action behaves this way when the HSM service returns no provider for the token
		// path: it returns its initial status without running or committing.
		setOffline();
		for (Map.Entry<String, ServiceRequest> action : actions.entrySet()) {
			assertEquals("PENDING", run(action.getValue(), action.getKey()).state, action.getKey());
			assertNull(stored(action.getValue()).getStatusInfo(), action.getKey());
		}

		// The alias lists of all four tokens are taken before going offline and must be unchanged,
		// so no action created or deleted a key.
		assertEquals(aliases, List.of(group.getAliases(), escrow.getAliases(), source.getAliases(), receiver.getAliases()));
	}

	@Test
	void wrongTokenIsRefused() throws Exception {
		setUpEscrow();
		sendToEscrow();
		SmartCardHSMCardService stranger = token("STRANGER", true);
		Map<String, ServiceRequest> actions = cardActions(source);
		actions.remove("action.kess.kdm.deletekd");

		for (Map.Entry<String, ServiceRequest> action : actions.entrySet()) {
			// The provider overload of execute is called directly. This bypasses the tokenPath
			// overload, which would catch ServiceRequestActionException and commit, so the
			// exception reaches the test and its message can be compared.
			ServiceRequestSmartCardHSMAction cardAction = (ServiceRequestSmartCardHSMAction) action.getValue().getActionFor(new JSONAction(action.getKey()));
			ServiceRequestActionException e = assertThrows(ServiceRequestActionException.class, () -> cardAction.execute(provider(stranger)), action.getKey());
			assertEquals("Wrong Token presented", e.getMessage(), action.getKey());
		}
	}

	@Test
	void tokenWithoutLoginIsRefused() throws Exception {
		setUpEscrow();
		SmartCardHSMCardService member = token("MEMBER", false);
		joinKeyDomain(groupSignerHolderId, member);
		Map<String, ServiceRequest> actions = cardActions(member);

		for (String action : List.of("action.signer.create", "action.kess.createEscrow", "action.kess.sendtoescrow", "action.kess.generateexchangekey")) {
			assertFailed("Token " + member.getId() + " is not authenticated", run(actions.get(action), action));
		}
	}

	@Test
	void preconditionsMustBeFulfilled() throws Exception {
		setUpEscrow();
		// Each request leaves out or empties one field its action needs: tokenPath, keyDomain, a
		// non-empty holderName, aliases or keysToImport.
		ServiceRequest noTokenPath = request("IssueKeyDomainMembership", Map.of("groupSignerHolderId", groupSignerHolderId));
		ServiceRequest noKeyDomain = request("CreateGroup", Map.of("tokenPath", group.getId(), "holderName", "GROUPB", "label", "B"));
		ServiceRequest emptyHolderName = request("CreateEscrowKey", Map.of("tokenPath", escrow.getId(), "keyDomain", keyDomainUID,
				"holderName", "", "groupSignerHolderId", groupSignerHolderId));
		ServiceRequest noAlias = request("SendKeyToEscrow", Map.of("tokenPath", source.getId(), "keyEscrowHolderId", keyEscrowHolderId));
		ServiceRequest noKeys = request("ReceiveKeyFromEscrow", Map.of("tokenPath", receiver.getId(), "keyEscrowHolderId", keyEscrowHolderId));

		String precondition = "Precondition for service request not fulfilled";
		assertFailed(precondition, run(noTokenPath, "action.kess.kdm.issue"));
		assertFailed(precondition, run(noKeyDomain, "action.signer.create"));
		assertFailed(precondition, run(emptyHolderName, "action.kess.createEscrow"));
		assertFailed(precondition, run(noAlias, "action.kess.sendtoescrow"));
		assertFailed(precondition, run(noKeys, "action.kess.rewrapforreceiver"));
		// The failure is also committed to the store as the request's error. The escrow token
		// still holds a single alias, so the failed create made no key.
		assertEquals(precondition, stored(emptyHolderName).getError());
		assertEquals(List.of("ROOTCA/DICA/ESCROW/ESCROWKEY00001"), escrow.getAliases());
	}

	@Test
	void unknownProcessAndActionGiveNull() throws Exception {
		// The factory gives null for a process it does not serve, and each served request gives
		// null for an action name it does not map.
		assertNull(PKICardServiceRequestFactory.create(new ServiceRequestDTO(1L, "Unknown", TRUST_CENTER_ID, USER_ID, "{}")));
		for (String process : List.of("CreateGroup", "IssueKeyDomainMembership", "JoinGroup", "CreateEscrowKey", "SendKeyToEscrow", "ReceiveKeyFromEscrow")) {
			assertNull(request(process, Map.of()).getActionFor(new JSONAction("action.unknown")), process);
		}
	}

	@Test
	void saveCommitsTheRequest() throws Exception {
		ServiceRequest createGroup = request("CreateGroup", Map.of("tokenPath", "/ROOTCA/DICA/GROUP"));
		((CreateSignerContent) createGroup.getContent()).setKeyDomain(0L);

		assertEquals("COMPLETED", run(createGroup, "action.save").state);

		assertTrue(stored(createGroup).getContent().contains("\"keyDomain\":0"));
		for (String process : List.of("JoinGroup", "CreateEscrowKey", "SendKeyToEscrow", "ReceiveKeyFromEscrow")) {
			assertEquals("COMPLETED", run(request(process, Map.of()), "action.save").state, process);
		}
	}
}
