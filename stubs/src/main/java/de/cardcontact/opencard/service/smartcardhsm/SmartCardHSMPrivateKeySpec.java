/*
 * Stands in for the SmartCard-HSM card library: the attributes of a key to be generated on the
 * token.
 */
package de.cardcontact.opencard.service.smartcardhsm;

public abstract class SmartCardHSMPrivateKeySpec {

	private byte[] algorithmList;
	private KeyDomain keyDomain;
	private String chr;
	private String car;

	public byte[] getAlgorithmList() {
		return algorithmList;
	}

	public void setAlgorithmList(byte[] algorithmList) {
		this.algorithmList = algorithmList;
	}

	public KeyDomain getKeyDomain() {
		return keyDomain;
	}

	public void setKeyDomain(KeyDomain keyDomain) {
		this.keyDomain = keyDomain;
	}

	public String getCHR() {
		return chr;
	}

	public void setCHR(String chr) {
		this.chr = chr;
	}

	public String getCAR() {
		return car;
	}

	public void setCAR(String car) {
		this.car = car;
	}
}
