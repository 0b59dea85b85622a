package org.bravedex.client.service;

/**
 * Implemented by the client service: validates the OMS admin headers of a request.
 */
public interface OmsAdminValidationService {

    boolean isValidOmsAdmin(String omsAdmin, String omsPassword, String omsAdminSource);

    Long getClientIdPrefix(String clientSource);
}
