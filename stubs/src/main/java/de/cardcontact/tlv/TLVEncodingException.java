/*
 * Stands in for the SmartCard-HSM card library: a TLV structure could not be decoded.
 */
package de.cardcontact.tlv;

@SuppressWarnings("serial")
public class TLVEncodingException extends Exception {

	public TLVEncodingException(String message) {
		super(message);
	}
}
