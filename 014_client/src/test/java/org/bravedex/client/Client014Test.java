/*
 * Exercises the HasRole guard's dynamic role sets in the 014 module, where a set cached in
 * DynamicUserRoleRedisRepository is keyed by HTTP method plus URL pattern. The tests log users in
 * through ClientTest helpers and write role sets straight into the repository. They then call the
 * endpoints through MockMvc or, in the second test, through the bean proxy under a hand-built
 * request context. The last test checks the OmsClientUtilService helpers used to build those keys
 * and merge the sets.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.bravedex.client.dto.enums.UserRole.AGENT;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.bravedex.client.aspect.annotation.HasRole;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.dto.response.UserRoleSetDto;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.redis.repo.DynamicUserRoleRedisRepository;
import org.bravedex.client.service.OmsClientUtilService;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Import(Client014Test.Endpoints.class)
class Client014Test extends ClientTest {

    @RestController
    @RequestMapping("014/")
    static class Endpoints {
        /**
         * Two patterns map the same method. The first test reaches it through things/{id}, while
         * the second expects a key built from items/{id}, the first one listed.
         */
        @GetMapping({"items/{id}", "things/{id}"})
        @HasRole(include = UserRole.ADMIN, isDynamic = true)
        public String dynamic(@PathVariable String id) {
            return id;
        }

        /**
         * Has no path of its own, so its route is the class mapping alone. It is not dynamic,
         * which the first test uses to show that a set cached for its key changes nothing.
         */
        @RequestMapping(method = {GET, POST})
        @HasRole(include = UserRole.ADMIN)
        public String fixed() {
            return "fixed";
        }
    }

    @Autowired
    Endpoints endpoints;
    @Autowired
    OmsClientUtilService util;
    @Autowired
    DynamicUserRoleRedisRepository repository;
    @Autowired
    ClientUserDetailsRedisRepository sessions;

    /**
     * Builds the cached value. A null argument leaves that side of the set unset, as the tests do
     * for include-only or exclude-only sets.
     */
    static UserRoleSetDto roles(Set<UserRole> included, Set<UserRole> excluded) {
        UserRoleSetDto roles = new UserRoleSetDto();
        roles.setIncludedRoles(included);
        roles.setExcludedRoles(excluded);
        return roles;
    }

    @Test
    void roleSetCachedUnderHttpMethodAndPatternChangesWhoMayCallADynamicEndpoint() throws Exception {
        Long agentId = createUser("agent", "pw", "AGENT");
        Cookie[] agent = login("agent", "pw");
        UserDetailsDto agentDetails = sessions.getInfo(agentId);
        // Puts a role name that matches no UserRole into the agent's cached session. The agent is
        // still let in further down, once AGENT is included.
        agentDetails.getRoles().add("RETIRED_ROLE");
        sessions.setInfo(agentId, agentDetails);
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        mvc.perform(get("/014/things/7")).andExpect(status().isUnauthorized());
        // Only the annotation's ADMIN applies while nothing is cached, so a logged-in agent gets
        // 403. No session at all gave 401 on the line above.
        mvc.perform(get("/014/things/7").cookie(agent)).andExpect(status().isForbidden());
        // The key is the HTTP method glued to the matched pattern, "GET" + "/014/things/{id}".
        // This set includes AGENT and excludes ADMIN, which overrides the annotation for both
        // users below.
        repository.setInfo("GET/014/things/{id}", roles(Set.of(AGENT), Set.of(UserRole.ADMIN)));
        repository.setInfo("GET/014/", roles(null, Set.of(UserRole.ADMIN)));
        mvc.perform(get("/014/things/7").cookie(agent)).andExpect(content().string("7"));
        mvc.perform(get("/014/things/7").cookie(admin)).andExpect(status().isForbidden());
        // The fixed endpoint is not dynamic, so the ADMIN exclusion cached under "GET/014/" is
        // ignored and the admin still gets through.
        mvc.perform(get("/014/").cookie(admin)).andExpect(content().string("fixed"));
        mvc.perform(get("/014/").cookie(agent)).andExpect(status().isForbidden());
    }

    @Test
    void withoutAMatchedPatternTheKeyIsBuiltFromTheClassAndMethodMappings() {
        createUser("agent", "pw", "AGENT");
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        request.setCookies(login("agent", "pw"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The request to "/" matches no pattern, so the guard has to build the key from the class
        // and method mappings, "014/" and "items/{id}".
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        // The guard refuses by setting 403 on the response and returning null, without throwing.
        assertThat(endpoints.dynamic("7")).isNull();
        assertThat(response.getStatus()).isEqualTo(403);
        repository.setInfo("GET/014/items/{id}", roles(Set.of(AGENT), null));
        assertThat(endpoints.dynamic("7")).isEqualTo("7");
        // Clears the thread-bound request so later code on this thread does not see it.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void utilServiceReadsMappingsAndMergesACachedRoleSet() throws Exception {
        assertThat(util.getApiPath(Endpoints.class.getMethod("dynamic", String.class))).isEqualTo("/014/items/{id}");
        // The class mapping "014/" loses its trailing slash when the method adds no path.
        assertThat(util.getApiPath(Endpoints.class.getMethod("fixed"))).isEqualTo("/014");
        // Methods come back in the order they are declared on the mapping.
        assertThat(util.getRequestMethod(Endpoints.class.getMethod("fixed")).orElseThrow()).containsExactly(GET, POST);
        // A method with no mapping yields an empty Optional.
        assertThat(util.getRequestMethod(Endpoints.class.getMethod("hashCode"))).isEmpty();
        // Mutable sets are needed because the merge adds into the sets it is given; sets from
        // Set.of would reject that.
        Set<UserRole> include = new HashSet<>(Set.of(UserRole.ADMIN));
        Set<UserRole> exclude = new HashSet<>();
        // Nothing is cached under "GET/x" yet, so the merge reports false.
        assertThat(util.setDynamicRoleValue("GET/x", include, exclude)).isFalse();
        repository.setInfo("GET/x", roles(Set.of(AGENT), Set.of(UserRole.KYC_AGENT)));
        assertThat(util.setDynamicRoleValue("GET/x", include, exclude)).isTrue();
        // The cached AGENT is added to the annotation's ADMIN rather than replacing it, and the
        // cached exclusion lands in the exclude set.
        assertThat(include).containsOnly(UserRole.ADMIN, AGENT);
        assertThat(exclude).containsOnly(UserRole.KYC_AGENT);
    }
}
