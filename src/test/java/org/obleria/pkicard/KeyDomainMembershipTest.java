/*
 * Tests issuing a key domain membership signed by a group signer, and creating and deleting the
 * resulting key domain on a member token. Each test starts from a group token, a second token as
 * member, and a group signer on the group token. Created domains are counted on the member token.
 */
package org.obleria.pkicard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.tlv.HexString;
import de.cardcontact.tlv.PrimitiveTLV;

import java.io.ByteArrayOutputStream;
import java.security.Signature;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obleria.pkicard.kdm.IssueKeyDomainMembershipContent;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.escrow.GroupSigner;
import org.obleria.pkidm.servicerequest.ServiceRequest;

class KeyDomainMembershipTest extends PKICardTestBase {

	private SmartCardHSMCardService group;
	private SmartCardHSMCardService member;
	private Long groupSignerHolderId;

	@BeforeEach
	void setUpGroup() throws Exception {
		group = token("GROUP", true);
		member = token("MEMBER", false);
		groupSignerHolderId = holderId(createGroup(group, "GROUPA"));
	}

	/**
	 * Counts only domains in the created state, so unused slots do not add to it.
	 */
	private long createdKeyDomains() throws Exception {
		return member.getKeyDomains().stream().filter(KeyDomain::isCreated).count();
	}

	@Test
	void issueSignsDeviceIdWithGroupSigner() throws Exception {
		ServiceRequest issue = membership("IssueKeyDomainMembership", groupSignerHolderId, member);

		assertCompleted(run(issue, "action.kess.kdm.issue"));

		IssueKeyDomainMembershipContent content = (IssueKeyDomainMembershipContent) issue.getContent();
		CardVerifiableCertificate groupSignerCert = new GroupSigner(holder(groupSignerHolderId)).getCertificateChain().getFirst();
		// The membership's key domain UID is the group signer certificate's public key identifier
		// in hex.
		assertEquals(HexString.hexifyByteArray(groupSignerCert.getSubjectPublicKeyIdentifier()), content.keyDomainUID);
		byte[] point = member.getCertificateChain()[0].getEncodedPublicKey();
		// The message checked is the byte 0x54 followed by bytes 1 to 32 of the member device's
		// encoded public key. The signature is the value of the 0x54 TLV in keyDomainMembership,
		// verified as plain ECDSA with SHA-256 against the group signer's public key.
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		signed.write(0x54);
		signed.write(point, 1, 32);
		Signature verifier = Signature.getInstance("SHA256withPLAIN-ECDSA", new BouncyCastleProvider());
		verifier.initVerify(groupSignerCert.getPublicKey());
		verifier.update(signed.toByteArray());
		assertTrue(verifier.verify(PrimitiveTLV.decode(HexString.parseHexString(content.keyDomainMembership), 0x54).getValue()));
		assertEquals(7, stored(issue).getLifeCycle());
	}

	@Test
	void createKeyDomainOnMemberAndMapIt() throws Exception {
		String uid = joinKeyDomain(groupSignerHolderId, member);

		assertEquals(1, createdKeyDomains());
		assertTrue(member.getKeyDomains().stream().anyMatch(kd -> Arrays.equals(HexString.parseHexString(uid), kd.getKeyDomainUID())));
		assertTrue(PKIDMContext.getHSMService().getKeyDomainTokens(HexString.parseHexString(uid)).contains(member.getId()));
	}

	@Test
	void createKeyDomainKeepsExistingDomainAndFailsWithoutFreeSlot() throws Exception {
		ServiceRequest issue = membership("IssueKeyDomainMembership", groupSignerHolderId, member);
		assertCompleted(run(issue, "action.kess.kdm.issue"));
		// Running createkd a second time on the same request completes and still leaves one
		// created domain, so an existing domain is kept rather than made again.
		assertCompleted(run(issue, "action.kess.kdm.createkd"));
		assertCompleted(run(issue, "action.kess.kdm.createkd"));
		assertEquals(1, createdKeyDomains());

		joinKeyDomain(holderId(createGroup(group, "GROUPB")), member);
		joinKeyDomain(holderId(createGroup(group, "GROUPC")), member);
		ServiceRequest fourth = membership("IssueKeyDomainMembership", holderId(createGroup(group, "GROUPD")), member);
		assertCompleted(run(fourth, "action.kess.kdm.issue"));

		// With three domains created by three groups, the fourth group's createkd fails and the
		// count stays at three.
		assertFailed("No free key domain on token", run(fourth, "action.kess.kdm.createkd"));
		assertEquals(3, createdKeyDomains());
	}

	@Test
	void deleteKeyDomainOnlyWhenEmpty() throws Exception {
		ServiceRequest join = membership("JoinGroup", groupSignerHolderId, member);
		assertCompleted(run(join, "action.kess.kdm.issue"));
		assertCompleted(run(join, "action.kess.kdm.createkd"));
		String uid = ((IssueKeyDomainMembershipContent) join.getContent()).keyDomainUID;
		generateKey(member, "key", uid, null);

		// Deletion fails while the domain holds a key and succeeds once that key is removed. After
		// that, the HSM service no longer lists the member for the UID.
		assertFailed("Failed to delete key domain. Is it empty ?", run(join, "action.kess.kdm.deletekd"));
		assertEquals(1, createdKeyDomains());

		member.deleteEntry("key");
		assertCompleted(run(join, "action.kess.kdm.deletekd"));
		assertEquals(0, createdKeyDomains());
		assertEquals(12, stored(join).getLifeCycle());
		assertFalse(PKIDMContext.getHSMService().getKeyDomainTokens(HexString.parseHexString(uid)).contains(member.getId()));
	}
}
