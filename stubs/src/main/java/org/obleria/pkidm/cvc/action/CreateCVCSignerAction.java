/*
 * Stands in for the host server: the host's own signer creation action. The plug-in only names
 * it for its logger.
 */
package org.obleria.pkidm.cvc.action;

public class CreateCVCSignerAction {
}
