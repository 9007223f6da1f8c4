/*
 * Drives the key escrow service requests end to end on the emulated tokens that setUpEscrow
 * prepares: creating the escrow key, enumerating and sending keys, and receiving them on another
 * token or on the escrow token itself. A receive request needs its actions in a fixed order:
 * generateexchangekey, then rewrapforreceiver, then receivefromescrow. Each step is checked
 * through the stored request's life cycle and status and through the aliases left on each token.
 * The base class's receive request lists the escrow ids that exist when it is made, so each test
 * that runs receive actions sends first.
 */
package org.obleria.pkicard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.tlv.HexString;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obleria.pkicard.escrow.SmartCardHSMCertificateChainTLV;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowContent;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowSharedServiceRequest;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowContent;
import org.obleria.pkidb.dao.KeyEscrowDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.KeyEscrowDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.servicerequest.ServiceRequest;

class KeyEscrowTest extends PKICardTestBase {

	@BeforeEach
	void setUpKeyEscrow() throws Exception {
		setUpEscrow();
	}

	/**
	 * The tests call this only on ReceiveKeyFromEscrow requests, whose content they read and
	 * overwrite through its public fields.
	 */
	private static ReceiveKeyFromEscrowContent content(ServiceRequest receive) {
		return (ReceiveKeyFromEscrowContent) receive.getContent();
	}

	/**
	 * The escrow key is expected on the escrow token under the alias
	 * ROOTCA/DICA/ESCROW/ESCROWKEY00001, in the key domain joined in setUpEscrow. The KeyEscrow
	 * holder must point back to that token, sign with that key and carry three certificates.
	 */
	@Test
	void createEscrowKeyInKeyDomainOnEscrowToken() throws Exception {
		HolderDTO holder = holder(keyEscrowHolderId);
		assertEquals("KeyEscrow", holder.getType());
		KeyEscrow keyEscrow = new KeyEscrow(holder);
		assertEquals(escrow.getId(), keyEscrow.getTokenPath());
		SmartCardHSMKey key = escrow.getSmartCardHSMEntry("ROOTCA/DICA/ESCROW/ESCROWKEY00001").getKey();
		assertEquals(keyDomainUID, HexString.hexifyByteArray(key.getKeyDomain().getKeyDomainUID()));
		assertArrayEquals(key.getKeyId(), keyEscrow.getSigner().getKeyId());
		assertEquals(3, keyEscrow.getCertificateChain().size());
	}

	/**
	 * Besides key1 and key2, the source gets three more keys: one in the domain of a second group
	 * GROUPB on a new token OTHER, one in its default domain, and one labelled no wrap in the
	 * escrow domain with another one-byte algorithm list than key2. After key1 is sent,
	 * enumeration must offer only key2 and report key1 as escrowed, so the other three keys and
	 * keys already sent are all left out.
	 */
	@Test
	void enumerateKeysListsKeysForEscrowOnly() throws Exception {
		String otherDomain = joinKeyDomain(holderId(createGroup(token("OTHER", true), "GROUPB")), source);
		generateKey(source, "other domain", otherDomain, null);
		generateKey(source, "default domain", null, null);
		generateKey(source, "no wrap", keyDomainUID, new byte[] { (byte) 0x84 });
		// The aliases come with the request content, so sendtoescrow runs here before any
		// enumeration, and enumeratekeys runs afterwards on the same request object.
		ServiceRequest send = request("SendKeyToEscrow", Map.of("tokenPath", source.getId(), "keyEscrowHolderId", keyEscrowHolderId,
				"aliases", List.of("key1")));
		assertCompleted(run(send, "action.kess.sendtoescrow"));

		assertCompleted(run(send, "action.kess.enumeratekeys"));

		SendKeyToEscrowContent content = (SendKeyToEscrowContent) send.getContent();
		assertEquals(List.of("key2"), content.aliases);
		assertEquals(List.of("key1"), content.escrowedAliases);
	}

	/**
	 * Two escrow rows result, one per sent key. The first by id holds key1 with the source key's
	 * id, and its export chain starts with a certificate whose holder reference is
	 * ESCROWKEY.export. The source still lists both aliases, so sending leaves the keys there.
	 */
	@Test
	void sendStoresWrappedKeyWithExportChain() throws Exception {
		ServiceRequest send = sendToEscrow();

		assertEquals(11, stored(send).getLifeCycle());
		List<Long> ids = escrowIds();
		assertEquals(2, ids.size());
		KeyEscrowDTO dto = PKIDMContext.getJDBI().withExtension(KeyEscrowDAO.class, dao -> dao.getKeyEscrow(ids.get(0)));
		assertEquals("key1", dto.getName());
		assertArrayEquals(source.getSmartCardHSMEntry("key1").getKey().getKeyId(), dto.getKeyId());
		assertEquals("ESCROWKEY.export", new SmartCardHSMCertificateChainTLV(dto.getExportCertificateChain()).getCertificate().getCertificateHolderReference().toString());
		assertEquals(List.of("key1", "key2"), source.getAliases());
	}

	@Test
	void receiveMovesEscrowedKeysToReceiver() throws Exception {
		sendToEscrow();
		ServiceRequest receive = receive(receiver);

		assertCompleted(run(receive, "action.kess.generateexchangekey"));
		assertEquals(3, stored(receive).getLifeCycle());
		assertEquals(CA_ROLE_ID, stored(receive).getRoleId());
		// In the stub both a key id and a certificate's subject public key identifier are SHA-1 of
		// the uncompressed public point. Equal values therefore show that the first certificate of
		// the exchange chain certifies the exchange key.
		SmartCardHSMKey exchangeKey = receiver.getSmartCardHSMEntry("ESCROWKEY.exchange").getKey();
		assertEquals(keyDomainUID, HexString.hexifyByteArray(exchangeKey.getKeyDomain().getKeyDomainUID()));
		String exchangeChain = content(receive).exchangeChainTLV;
		assertArrayEquals(exchangeKey.getKeyId(), new SmartCardHSMCertificateChainTLV(HexString.parseHexString(exchangeChain)).getCertificate().getSubjectPublicKeyIdentifier());

		assertCompleted(run(receive, "action.kess.rewrapforreceiver"));
		assertEquals(6, stored(receive).getLifeCycle());
		// There is one blob per escrow id in keysToImport. The escrow token's aliases show no
		// imported keys after rewrapping for another token.
		assertEquals(2, content(receive).keyblobs.size());
		assertEquals(List.of("ROOTCA/DICA/ESCROW/ESCROWKEY00001"), escrow.getAliases());

		assertCompleted(run(receive, "action.kess.receivefromescrow"));
		assertEquals(11, stored(receive).getLifeCycle());
		// The list leaves out ESCROWKEY.exchange, so the exchange key made in the first step is
		// gone from the receiver once the keys are in.
		assertEquals(List.of("key1", "key2"), receiver.getAliases());
		for (String alias : List.of("key1", "key2")) {
			assertArrayEquals(source.getSmartCardHSMEntry(alias).getKey().getKeyId(), receiver.getSmartCardHSMEntry(alias).getKey().getKeyId());
		}
	}

	@Test
	void rewrapRunAgainAfterAFailureKeepsEachBlobWithItsKey() throws Exception {
		sendToEscrow();
		List<Long> ids = escrowIds();
		// The first rewrap lists a real escrow id and -1, which is not among the ids escrowIds
		// returned, and it must fail.
		ServiceRequest receive = afresh(receive(receiver), "keysToImport", List.of(ids.get(0), -1L));
		assertCompleted(run(receive, "action.kess.generateexchangekey"));
		assertEquals("FAILED", run(receive, "action.kess.rewrapforreceiver").state);

		// afresh rebuilds the request from its stored form, as the host does between actions. The
		// second rewrap therefore starts from what the failed run left in storage, and the final
		// aliases show that each blob was imported under its own key's alias.
		receive = afresh(receive, "keysToImport", ids);
		assertCompleted(run(receive, "action.kess.rewrapforreceiver"));
		assertCompleted(run(receive, "action.kess.receivefromescrow"));

		assertEquals(List.of("key1", "key2"), receiver.getAliases());
	}

	@Test
	void keysAlreadyOnReceiverAreSkipped() throws Exception {
		sendToEscrow();
		ServiceRequest first = receive(receiver);
		assertCompleted(run(first, "action.kess.generateexchangekey"));
		assertCompleted(run(first, "action.kess.rewrapforreceiver"));
		assertCompleted(run(first, "action.kess.receivefromescrow"));

		ServiceRequest again = receive(receiver);
		assertCompleted(run(again, "action.kess.generateexchangekey"));
		// The in-memory content gets one-byte placeholders instead of wrapped keys. The completed
		// run and the unchanged aliases show that keys already on the receiver are skipped without
		// their blobs being unwrapped.
		content(again).keyblobs = List.of("00", "00");

		assertCompleted(run(again, "action.kess.receivefromescrow"));
		assertEquals(List.of("key1", "key2"), receiver.getAliases());
	}

	/**
	 * When the receiving token is the escrow token itself, rewrapforreceiver already finishes the
	 * request: status and life cycle are final, no blobs are handed out, and the keys sit on the
	 * escrow token beside the escrow key.
	 */
	@Test
	void rewrapOnEscrowTokenImportsTheKeysThere() throws Exception {
		sendToEscrow();
		ServiceRequest receive = receive(escrow);
		assertCompleted(run(receive, "action.kess.generateexchangekey"));

		assertCompleted(run(receive, "action.kess.rewrapforreceiver"));

		assertEquals("Received key on escrow", stored(receive).getStatusInfo());
		assertEquals(11, stored(receive).getLifeCycle());
		assertNull(content(receive).keyblobs);
		assertEquals(List.of("ROOTCA/DICA/ESCROW/ESCROWKEY00001", "key1", "key2"), escrow.getAliases());
	}

	@Test
	void caOfficerIsTheUserHoldingTheTrustCenterCARole() throws Exception {
		ServiceRequest byOfficer = receive(receiver);
		// Only USER_ID was given CA_ROLE_ID in setUpContext, so only its request counts as a CA
		// officer's. No keys were sent, so keysToImport is empty here.
		ServiceRequest byOther = request("ReceiveKeyFromEscrow", 200L, Map.of("tokenPath", receiver.getId(), "keyEscrowHolderId", keyEscrowHolderId));

		assertTrue(((ReceiveKeyFromEscrowSharedServiceRequest) byOfficer).isCAOfficer());
		assertFalse(((ReceiveKeyFromEscrowSharedServiceRequest) byOther).isCAOfficer());
	}
}
