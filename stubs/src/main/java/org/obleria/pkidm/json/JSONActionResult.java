/*
 * Stands in for the host server: the status of an action as reported to the user.
 */
package org.obleria.pkidm.json;

public class JSONActionResult {

	public String description;
	public String state;
	public String detail;
	public String context;

	public JSONActionResult(String description, String state, String detail, String context) {
		this.description = description;
		this.state = state;
		this.detail = detail;
		this.context = context;
	}
}
