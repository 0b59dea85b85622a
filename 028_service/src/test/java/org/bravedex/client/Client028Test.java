/*
 * Checks the dynamic role calls of the OMS client service through the service and dto helper from
 * OmsCallsTest, where dto builds a request object from a map of fields. One role is saved, listed,
 * fetched and then cleared by restore.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.*;

import java.util.*;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.request.CreateUpdateDynamicRole;
import org.junit.jupiter.api.Test;

class Client028Test extends OmsCallsTest {

    @Test
    void dynamicRolesAreSavedFetchedAndRestoredThroughOms() throws Exception {
        // The first saved role is expected to get id 1, which the fetches below rely on.
        assertThat(service.updateDynamicRole(dto(CreateUpdateDynamicRole.class,
                Map.of("methodSignature", "m()", "includeRoles", List.of("AGENT")))).getCode()).isZero();
        assertThat(service.fetchAllDynamicRole().getDynamicRoles()).extracting("id", "methodSignature", "includeRoles")
                .containsExactly(tuple(1L, "m()", List.of(UserRole.AGENT)));
        assertThat(service.fetchDynamicRole(1L)).extracting("code", "methodSignature").containsExactly(0, "m()");
        assertThat(service.restoreDynamicRole().getCode()).isZero();
        // After restore, the fetch reports 404 in its code rather than throwing.
        assertThat(service.fetchDynamicRole(1L).getCode()).isEqualTo(404);
    }
}
