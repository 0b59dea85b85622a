/*
 * Tests the 017 module's dynamic HasRole guard, which looks up cached role sets keyed by the
 * endpoint method's signature string rather than by HTTP method and path. The first test shows a
 * cached set overriding the annotation and its deletion restoring it. The second test checks the
 * repository's bulk calls.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.bravedex.client.dto.enums.UserRole.AGENT;
import static org.bravedex.client.dto.enums.UserRole.KYC_AGENT;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.bravedex.client.aspect.annotation.HasRole;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.response.UserRoleSetDto;
import org.bravedex.client.redis.repo.DynamicUserRoleRedisRepository;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@Import(Client017Test.Endpoints.class)
class Client017Test extends ClientTest {

    @RestController
    static class Endpoints {
        @GetMapping("/017/dynamic")
        @HasRole(include = UserRole.ADMIN, isDynamic = true)
        public String dynamic() {
            return "dynamic";
        }

        @GetMapping("/017/fixed")
        @HasRole(include = UserRole.ADMIN)
        public String fixed() {
            return "fixed";
        }
    }

    /**
     * This is the exact key the guard uses for dynamic(). Renaming the class or method, or
     * changing its return type or parameters, changes the key, and the cached set then no longer
     * applies.
     */
    static final String DYNAMIC = "String org.bravedex.client.Client017Test$Endpoints.dynamic()";

    @Autowired
    DynamicUserRoleRedisRepository repository;

    static UserRoleSetDto roles(Set<UserRole> included, Set<UserRole> excluded) {
        UserRoleSetDto roles = new UserRoleSetDto();
        roles.setIncludedRoles(included);
        roles.setExcludedRoles(excluded);
        return roles;
    }

    @Test
    void roleSetCachedUnderTheMethodSignatureChangesWhoMayCallADynamicEndpoint() throws Exception {
        createUser("agent", "pw", "AGENT");
        Cookie[] agent = login("agent", "pw");
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        mvc.perform(get("/017/dynamic")).andExpect(status().isUnauthorized());
        // With nothing cached only the annotation's ADMIN applies, so the agent gets 403.
        mvc.perform(get("/017/dynamic").cookie(agent)).andExpect(status().isForbidden());
        repository.setInfo(DYNAMIC, roles(Set.of(AGENT), Set.of(UserRole.ADMIN)));
        // fixed is not dynamic, so this exclusion of ADMIN is ignored, as the admin's success
        // below shows.
        repository.setInfo("String org.bravedex.client.Client017Test$Endpoints.fixed()", roles(null, Set.of(UserRole.ADMIN)));
        mvc.perform(get("/017/dynamic").cookie(agent)).andExpect(content().string("dynamic"));
        mvc.perform(get("/017/dynamic").cookie(admin)).andExpect(status().isForbidden());
        mvc.perform(get("/017/fixed").cookie(admin)).andExpect(content().string("fixed"));
        // Once the key is gone the guard falls back to the annotation and refuses the agent again.
        repository.deleteKey(DYNAMIC);
        mvc.perform(get("/017/dynamic").cookie(agent)).andExpect(status().isForbidden());
    }

    @Test
    void resetAllKeyReplacesTheGivenSetsAndDeleteAllKeyDropsThem() {
        repository.setInfo("a", roles(Set.of(AGENT), null));
        // resetAllKey overwrites "a" with the new set and creates "b".
        repository.resetAllKey(Map.of("a", roles(null, Set.of(AGENT)), "b", roles(Set.of(KYC_AGENT), null)));
        // Compares the sets by value, relying on the DTO's equals.
        assertThat(repository.getInfo("a")).isEqualTo(roles(null, Set.of(AGENT)));
        assertThat(repository.getInfo("b")).isEqualTo(roles(Set.of(KYC_AGENT), null));
        repository.deleteAllKey(List.of("a", "b"));
        assertThat(repository.getInfo("a")).isNull();
        assertThat(repository.getInfo("b")).isNull();
    }
}
