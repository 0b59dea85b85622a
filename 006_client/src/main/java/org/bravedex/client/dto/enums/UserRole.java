/*
 * Role names a user can hold; AGENT is deprecated in favour of the narrower roles.
 */
package org.bravedex.client.dto.enums;

public enum UserRole {
    ADMIN,
    @Deprecated
    AGENT,
    DEMAND_AGENT,
    SUPPLY_AGENT,
    DEMAND_ADMIN,
    SUPPLY_ADMIN,
    KYC_AGENT,
    KYC_ADMIN,
    PLACEMENT_AGENT,
    PLACEMENT_ADMIN,
    POD_AGENT,
    POD_ADMIN,
    DEMAND_FREE_AGENT,
    KYC_VIEW_AGENT
}
