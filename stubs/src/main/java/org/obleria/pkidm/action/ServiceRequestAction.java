/*
 * Stands in for the host server: an action of a service request, run by the host.
 */
package org.obleria.pkidm.action;

import org.obleria.pkidm.json.JSONActionResult;

public interface ServiceRequestAction {

	public JSONActionResult execute();
}
