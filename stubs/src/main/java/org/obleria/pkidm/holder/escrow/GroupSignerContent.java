/*
 * Stands in for the host server: the content stored with a group signer holder.
 */
package org.obleria.pkidm.holder.escrow;

public class GroupSignerContent {

	public String label;
	public String backend;
}
