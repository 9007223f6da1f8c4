/*
 * Stands in for the host server: the holder of an escrow key, registered below the device holder
 * of the escrow token.
 */
package org.obleria.pkidm.holder.escrow;

import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.holder.CVCertificateHolder;

public class KeyEscrow extends CVCertificateHolder {

	public KeyEscrow(HolderDTO dto) {
		super(dto);
	}

	/**
	 * The path of the token that holds the escrow key.
	 */
	public String getTokenPath() {
		return getParent().getPath();
	}
}
