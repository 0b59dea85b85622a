/*
 * Lists the role names that can be assigned to a user, grouped by area: demand, supply, KYC, POD,
 * CE desk and placement.
 */
package org.bravedex.client.dto.enums;

public enum UserRole {

        ADMIN,
        /**
         * Kept while deprecated, because removing it would make valueOf throw
         * IllegalArgumentException for any stored or received value that still names it.
         */
        @Deprecated
        AGENT,
        DEMAND_AGENT,

        SUPPLY_AGENT,
        DEMAND_ADMIN,

        SUPPLY_ADMIN,

        KYC_AGENT,

        KYC_ADMIN,

        KYC_REJECT_AGENT,

        POD_ADMIN,

        POD_DRIVER_CALLING,

        POD_SUPPLY_CALLING,

        POD_DEMAND_CALLING,

        POD_BULK,

        POD_SERVICE_DESK,

        POD_CENTRAL_DESK,

        POD_VERIFICATION,

        POD_CE_HEAD,

        POD_FINANCE_HEAD,

        POD_BALANCE_COLLECTION_AGENT,

        DEMAND_FREE_AGENT,

        KYC_VIEW_AGENT,

        DEMAND_BULK_AGENT,

        SUPPLY_BULK_AGENT,

        DEMAND_SAM,

        DEMAND_SAM_ADMIN,

        TRACKING_AGENT,

//      CE specific

		CE_DESK_AGENT,

		CE_DESK_ADMIN,

		PLACEMENT_AGENT,

		PLACEMENT_BULK_AGENT,

		PLACEMENT_ADMIN,
        
        PLACEMENT_HP_CONFIRM,
        
        PLACEMENT_HP_PLACEMENT,

        PLACEMENT_ADVANCE,

        /**
         * The four regional variants below are deprecated, while the plain PLACEMENT_ADVANCE above
         * is not.
         */
        @Deprecated
        PLACEMENT_ADVANCE_NORTH,

        @Deprecated
        PLACEMENT_ADVANCE_SOUTH,

        @Deprecated
        PLACEMENT_ADVANCE_EAST,

        @Deprecated
        PLACEMENT_ADVANCE_WEST,



        /**
         * ordinal() follows declaration order, so inserting a constant above this line shifts the
         * ordinal of every later constant.
         */
        SUDO_ADMIN,

        PRIME_MARKET_AGENT,


    
}
