/*
 * Tests how the HasRole aspect decides who may call two test endpoints, using role sets written
 * into DynamicUserRoleRedisRepository. The endpoints are called through MockMvc with no cookies,
 * an agent's cookies or the admin's cookies. The tests show that a set keyed by HTTP method plus
 * matched path pattern wins over one keyed by the method signature. They also show that a
 * non-dynamic endpoint ignores any cached set. The last test calls the bean directly, with a
 * request bound to RequestContextHolder, to show how the key is built when no pattern was matched.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.bravedex.client.dto.enums.UserRole.AGENT;
import static org.bravedex.client.dto.enums.UserRole.KYC_AGENT;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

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
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The role guards of 008, 009 and 023, alike: dynamic roles keyed by the HTTP method and API path, falling back to the
 * method signature; each module runs them against its own HasRoleAspect.
 */
@Import(ApiPathRoleGuardTest.Endpoints.class)
abstract class ApiPathRoleGuardTest extends ClientTest {

    /**
     * Imported into the test context so the aspect wraps these handlers; the paths carry no
     * leading slash so the class and method mappings must be joined.
     */
    @RestController
    @RequestMapping("guard/")
    static class Endpoints {
        /**
         * Two patterns let the tests tell which one the key uses: MockMvc matches "things/{id}",
         * while a direct call falls back to "GET/guard/items/{id}", the first mapping.
         */
        @GetMapping({"items/{id}", "things/{id}"})
        @HasRole(include = UserRole.ADMIN)
        public String dynamic(@PathVariable String id) {
            return id;
        }

        /**
         * With isDynamic false, the first test caches a set excluding ADMIN under
         * "GET/guard/fixed" and the admin still gets through, so only the annotation's include
         * applies.
         */
        @GetMapping("/fixed")
        @HasRole(include = UserRole.ADMIN, isDynamic = false)
        public String fixed() {
            return "fixed";
        }
    }

    /**
     * Key format is the HTTP method followed directly by the full matched pattern, with no
     * separator.
     */
    static final String PATH = "GET/guard/things/{id}";

    @Autowired
    Endpoints endpoints;
    @Autowired
    DynamicUserRoleRedisRepository repository;

    /**
     * Either set may be null; the tests pass null for the side they leave open.
     */
    static UserRoleSetDto roles(Set<UserRole> included, Set<UserRole> excluded) {
        UserRoleSetDto roles = new UserRoleSetDto();
        roles.setIncludedRoles(included);
        roles.setExcludedRoles(excluded);
        return roles;
    }

    /**
     * Each test starts with a fresh OMS, so the agent user does not exist yet and createUser
     * succeeds.
     */
    Cookie[] agent() {
        createUser("agent", "pw", "AGENT");
        return login("agent", "pw");
    }

    @Test
    void roleSetCachedUnderHttpMethodAndPatternChangesWhoMayCallADynamicEndpoint() throws Exception {
        Cookie[] agent = agent();
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        // No cookies gives 401, before any role is checked.
        mvc.perform(get("/guard/things/7")).andExpect(status().isUnauthorized());
        // Without a cached set the static include of ADMIN applies, so the agent gets 403.
        mvc.perform(get("/guard/things/7").cookie(agent)).andExpect(status().isForbidden());
        repository.setInfo(PATH, roles(Set.of(AGENT), Set.of(UserRole.ADMIN)));
        repository.setInfo("GET/guard/fixed", roles(null, Set.of(UserRole.ADMIN)));
        mvc.perform(get("/guard/things/7").cookie(agent)).andExpect(content().string("7"));
        // ADMIN is now in the cached exclude set, so the admin is refused although the annotation
        // includes ADMIN.
        mvc.perform(get("/guard/things/7").cookie(admin)).andExpect(status().isForbidden());
        mvc.perform(get("/guard/fixed").cookie(admin)).andExpect(content().string("fixed"));
        // Deleting the key brings back the annotation's roles, so the agent is refused again.
        repository.deleteKey(PATH);
        mvc.perform(get("/guard/things/7").cookie(agent)).andExpect(status().isForbidden());
    }

    @Test
    void methodSignatureIsTheKeyOnlyWhenNoSetIsCachedUnderThePath() throws Exception {
        Cookie[] agent = agent();
        // Method.toString gives the full signature, which is the fallback key; its set lets the
        // agent in.
        repository.setInfo(Endpoints.class.getMethod("dynamic", String.class).toString(), roles(Set.of(AGENT), null));
        mvc.perform(get("/guard/things/7").cookie(agent)).andExpect(content().string("7"));
        // The agent is refused even though the signature's set includes AGENT, so a set under the
        // path replaces that set rather than merging with it.
        repository.setInfo(PATH, roles(null, Set.of(KYC_AGENT)));
        mvc.perform(get("/guard/things/7").cookie(agent)).andExpect(status().isForbidden());
    }

    @Test
    void withoutAMatchedPatternTheKeyIsBuiltFromTheClassAndMethodMappings() {
        // A request to "/" matches no handler, so no pattern attribute is present.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        request.setCookies(agent());
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The aspect reads the request and response from this thread-bound holder.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        // A refused call returns null and writes 403 to the response instead of throwing.
        assertThat(endpoints.dynamic("7")).isNull();
        assertThat(response.getStatus()).isEqualTo(403);
        repository.setInfo("GET/guard/items/{id}", roles(Set.of(AGENT), null));
        assertThat(endpoints.dynamic("7")).isEqualTo("7");
        // Clears the thread-bound request so later tests on this thread do not see it.
        RequestContextHolder.resetRequestAttributes();
    }
}
