package org.bravedex.client.dto.enums;

/**
 * Only ADMIN_SESSION makes UserAuthenticatedAspect set the mock admin MDC flag.
 */
public enum UserAuthType {
    OMS_SESSION, // ordinary user session from oms
    SHA_AUTH, // auth token from SHA
    ADMIN_AUTH, // admin user-id and password
    ADMIN_SESSION // explicitly mocking up an admin session
}
