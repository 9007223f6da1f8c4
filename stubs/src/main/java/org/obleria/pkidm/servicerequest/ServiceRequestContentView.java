/*
 * Stands in for the host server: the typed view of a service request's JSON content.
 */
package org.obleria.pkidm.servicerequest;

public interface ServiceRequestContentView {
}
