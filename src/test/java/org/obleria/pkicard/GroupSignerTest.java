/*
 * Tests creating a group signer on a token in three cases: a new key with its holder and
 * certificate, a choice among the key domains that the enumeration lists, and reuse of a key
 * already on the token when a server that lacks the group meets it again. Results are read back
 * from the store, from the token's entries and from a GroupSigner built from the stored holder.
 */
package org.obleria.pkicard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.tlv.HexString;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obleria.pkicard.groupsigner.CreateSignerContent;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.cvc.CVCSigner;
import org.obleria.pkidm.holder.escrow.GroupSigner;
import org.obleria.pkidm.json.JSONKeyDomain;
import org.obleria.pkidm.servicerequest.ServiceRequest;

class GroupSignerTest extends PKICardTestBase {

	@Test
	void createGroupSignerMakesKeyHolderSignerAndCertificate() throws Exception {
		SmartCardHSMCardService token = token("GROUP", true);

		ServiceRequest createGroup = createGroup(token, "GROUPA");

		assertEquals("New Group Signer generated", stored(createGroup).getStatusInfo());
		assertEquals(11, stored(createGroup).getLifeCycle());
		HolderDTO holder = holder(holderId(createGroup));
		assertEquals("GroupSigner", holder.getType());
		assertTrue(holder.getContent().contains(BACKEND));
		SmartCardHSMKey key = token.getSmartCardHSMEntry("ROOTCA/DICA/GROUP/GROUPA00001").getKey();
		// The key itself sits in no created key domain, yet the signer records the token's default
		// key domain UID, and the certificate's key identifier matches the key's id.
		assertNull(key.getKeyDomain());
		GroupSigner groupSigner = new GroupSigner(holder);
		CVCSigner signer = groupSigner.getSigner();
		assertArrayEquals(key.getKeyId(), signer.getKeyId());
		assertArrayEquals(token.getDefaultKeyDomainUID(), signer.getKeyDomain());
		assertArrayEquals(key.getKeyId(), groupSigner.getCertificateChain().getFirst().getSubjectPublicKeyIdentifier());
	}

	@Test
	void keyDomainsListDefaultThenCreatedDomainsAndSignerGoesToChosenOne() throws Exception {
		SmartCardHSMCardService token = token("GROUP", true);
		String uid = joinKeyDomain(holderId(createGroup(token, "GROUPA")), token);

		ServiceRequest createGroup = request("CreateGroup", Map.of("tokenPath", token.getId(), "holderName", "GROUPB", "label", "B"));
		assertCompleted(run(createGroup, "action.kess.enumeratekeydomains"));
		// keyDomain 1 indexes the list filled by the enumeration. In that list, entry 0 is the
		// default domain and entry 1 is the domain created by joinKeyDomain, as the asserts below
		// show.
		createGroup = afresh(createGroup, "keyDomain", 1);
		CreateSignerContent content = (CreateSignerContent) createGroup.getContent();
		assertEquals(2, content.keyDomainList.size());
		JSONKeyDomain defaultDomain = content.keyDomainList.get(0);
		assertEquals("Default", defaultDomain.label);
		assertEquals(HexString.hexifyByteArray(token.getDefaultKeyDomainUID()), defaultDomain.uid);
		assertEquals(uid, content.keyDomainList.get(1).uid);

		assertCompleted(run(createGroup, "action.signer.create"));

		SmartCardHSMKey key = token.getSmartCardHSMEntry("ROOTCA/DICA/GROUP/GROUPB00001").getKey();
		assertEquals(uid, HexString.hexifyByteArray(key.getKeyDomain().getKeyDomainUID()));
		assertEquals(uid, HexString.hexifyByteArray(new GroupSigner(holder(holderId(createGroup))).getSigner().getKeyDomain()));
	}

	@Test
	void existingGroupKeyOnTokenIsReused() throws Exception {
		SmartCardHSMCardService token = token("GROUP", true);
		createGroup(token, "GROUPA");
		SmartCardHSMKey key = token.getSmartCardHSMEntry("ROOTCA/DICA/GROUP/GROUPA00001").getKey();

		// The same token at a server that does not know the group yet
		setUpContext();
		connect(token);
		ServiceRequest createGroup = createGroup(token, "GROUPA");

		// Finding an alias for the holder name, the action recreates the signer from that key
		// instead of generating another. The token therefore still has one alias, and the new
		// holder gets a certificate id.
		assertEquals("Group Signer recreated from ROOTCA/DICA/GROUP/GROUPA00001", stored(createGroup).getStatusInfo());
		assertEquals(1, token.getAliases().size());
		HolderDTO holder = holder(holderId(createGroup));
		assertNotNull(holder.getCertId());
		assertArrayEquals(key.getKeyId(), new GroupSigner(holder).getSigner().getKeyId());
	}
}
