/*
 * Stands in for the host server: the content stored with a key escrow holder.
 */
package org.obleria.pkidm.holder.escrow;

public class KeyEscrowContent {

	public Long groupSignerHolderId;
}
