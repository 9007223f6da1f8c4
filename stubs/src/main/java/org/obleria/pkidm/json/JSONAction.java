/*
 * Stands in for the host server: an action requested by the user, by its name.
 */
package org.obleria.pkidm.json;

public class JSONAction {

	public String action;

	public JSONAction(String action) {
		this.action = action;
	}
}
