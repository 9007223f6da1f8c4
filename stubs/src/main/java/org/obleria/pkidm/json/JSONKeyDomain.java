/*
 * Stands in for the host server: a key domain of a token as offered to the user, with its UID in
 * hex.
 */
package org.obleria.pkidm.json;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.tlv.HexString;

public class JSONKeyDomain {

	public String uid;
	public String label;

	public JSONKeyDomain() {}

	public JSONKeyDomain(byte[] uid, String label) {
		this.uid = HexString.hexifyByteArray(uid);
		this.label = label;
	}

	public JSONKeyDomain(KeyDomain keyDomain) {
		this(keyDomain.getKeyDomainUID(), "XKEK");
	}
}
