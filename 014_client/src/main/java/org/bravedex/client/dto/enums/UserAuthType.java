package org.bravedex.client.dto.enums;

/**
 * The auth types that 014's OmsClientUtilServiceImpl checks (004 holds the same enum, but 004 depends on 014).
 */
public enum UserAuthType {
    OMS_SESSION,
    SHA_AUTH,
    ADMIN_AUTH,
    ADMIN_SESSION
}
