/*
 * Checks dynamic-role create, update by id, fetch and restore through the service inherited from
 * OmsCallsTest. It also checks that the role guard on an isDynamic method uses roles cached in
 * Redis under the key built from Method.toString of Endpoints.dynamic. Cached roles add to the
 * annotation's own ADMIN include, and a cached exclusion overrides it.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.util.*;
import javax.servlet.http.Cookie;
import org.bravedex.client.aspect.annotation.HasRole;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.request.*;
import org.bravedex.client.dto.response.*;
import org.bravedex.client.redis.repo.*;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.*;

@Import(Client005Test.Endpoints.class)
class Client005Test extends OmsCallsTest {

    @RestController
    static class Endpoints {
        @GetMapping("/005/dynamic")
        @HasRole(include = UserRole.ADMIN, isDynamic = true)
        public String dynamic() {
            return "dynamic";
        }
    }

    @Autowired
    DynamicUserRoleRedisRepository dynamicRoles;

    @Test
    void dynamicRolesAreCreatedUpdatedFetchedAndRestoredThroughOms() throws Exception {
        // The first created role gets id 1, as the fetch-all result confirms.
        assertThat(service.createDynamicRole(dto(CreateUpdateDynamicRole.class,
                Map.of("methodSignature", "m()", "includeRoles", List.of("AGENT")))).getCode()).isZero();
        assertThat(service.fetchAllDynamicRole().getDynamicRoles()).extracting("id", "methodSignature", "includeRoles")
                .containsExactly(tuple(1L, "m()", List.of(UserRole.AGENT)));
        CreateUpdateDynamicRole update = dto(CreateUpdateDynamicRole.class,
                Map.of("methodSignature", "m()", "excludeRoles", List.of("ADMIN")));
        // Updating id 1 succeeds. Id 9 does not exist and answers 404 rather than creating a role.
        assertThat(List.of(service.updateDynamicRole(1L, update), service.updateDynamicRole(9L, update))).extracting("code")
                .containsExactly(0, 404);
        // The update sent only excludeRoles, and includeRoles comes back null. An update therefore
        // replaces the stored lists instead of merging them.
        assertThat(service.fetchDynamicRole(1L)).extracting("includeRoles", "excludeRoles")
                .containsExactly(null, List.of(UserRole.ADMIN));
        assertThat(service.restoreDynamicRole().getCode()).isZero();
        // After restore, the created role is gone.
        assertThat(service.fetchDynamicRole(1L).getCode()).isEqualTo(404);
    }

    @Test
    void roleGuardAddsTheDynamicRolesCachedForTheMethod() throws Exception {
        createUser("kim", "pw", "AGENT");
        Cookie[] agent = login("kim", "pw");
        // No cookies gives 401. An AGENT without cached roles gives 403.
        mvc.perform(get("/005/dynamic")).andExpect(status().isUnauthorized());
        mvc.perform(get("/005/dynamic").cookie(agent)).andExpect(status().isForbidden());
        // The key is the reflective method's toString, which includes modifiers and fully
        // qualified types. Storing under any other form would leave the guard without the cached
        // roles.
        dynamicRoles.setInfo(Endpoints.class.getMethod("dynamic").toString(), dto(UserRoleSetDto.class,
                Map.of("includedRoles", List.of("AGENT"), "excludedRoles", List.of("ADMIN"))));
        mvc.perform(get("/005/dynamic").cookie(agent)).andExpect(content().string("dynamic"));
        // ADMIN is excluded by the cached entry despite the annotation's include.
        mvc.perform(get("/005/dynamic").cookie(login(ADMIN, ADMIN_PASSWORD))).andExpect(status().isForbidden());
    }
}
