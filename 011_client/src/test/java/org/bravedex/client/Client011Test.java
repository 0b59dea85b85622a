/*
 * Repeats the guard checks with paths that carry the /011 prefix on each mapping, since there is
 * no class-level RequestMapping. UserAuthenticated is used here with its default auth type. The
 * tests show that the dynamic-role key is the HTTP method joined to the full path. They also show
 * that a missing SSO cookie is redirected while a failed admin-header session is not.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.util.*;

import org.bravedex.client.aspect.annotation.*;
import org.bravedex.client.dto.enums.*;
import org.bravedex.client.dto.response.*;
import org.bravedex.client.redis.repo.DynamicUserRoleRedisRepository;
import org.bravedex.client.service.*;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.*;

@Import({Client011Test.Endpoints.class, Sso.class})
class Client011Test extends ClientTest {

    // This is the Location header expected when a missing cookie is sent to SSO.
    static final String SSO_URL = "https://sso.example.test/login";

    @RestController
    static class Endpoints {
        @Autowired
        OmsSessionService omsSessionService;

        /**
         * With no cached entry, this dynamic role acts as ADMIN-only. The role test passes the
         * admin and forbids the agent.
         */
        @GetMapping("/011/role")
        @HasRole(roles = UserRole.ADMIN, isDynamic = true)
        public void role() {
        }

        @GetMapping("/011/perm")
        @HasPermission(permissions = UserPermission.TEST_PERMISSION)
        public void perm() {
        }

        /**
         * The default auth type accepts an SSO cookie and redirects when none is sent.
         */
        @GetMapping("/011/auth")
        @UserAuthenticated
        public void auth() {
        }

        /**
         * Only admin credential headers build this session.
         */
        @GetMapping("/011/admin")
        @UserAuthenticated(authType = UserAuthType.ADMIN_SESSION)
        public OmsSession admin() {
            return omsSessionService.getSession();
        }
    }

    @Autowired
    Sso sso;

    @Test
    void roleAndPermissionGuards() throws Exception {
        createUser("agent", "pw", "AGENT");
        var agent = sso.issue("agent@example.test");
        var admin = sso.issue("admin@oms.example");
        for (String path : List.of("/011/role", "/011/perm")) {
            // With no cookie, both guards answer 401 with the SSO Location, not 403.
            mvc.perform(get(path)).andExpect(status().isUnauthorized()).andExpect(header().string("Location", SSO_URL));
            mvc.perform(get(path).cookie(agent)).andExpect(status().isForbidden());
            mvc.perform(get(path).cookie(admin)).andExpect(status().isOk());
        }
    }

    @Test
    void dynamicRolesByMethodAndPath() throws Exception {
        createUser("agent", "pw", "AGENT");
        UserRoleSetDto roles = new UserRoleSetDto();
        roles.setIncludedRoles(Set.of(UserRole.AGENT));
        roles.setExcludedRoles(Set.of(UserRole.ADMIN));
        // The key "GET/011/role" is the request method followed directly by the full mapped path.
        // It includes AGENT and excludes ADMIN.
        context.getBean(DynamicUserRoleRedisRepository.class).setInfo("GET/011/role", roles);
        mvc.perform(get("/011/role").cookie(sso.issue("agent@example.test"))).andExpect(status().isOk());
        // ADMIN is excluded by the cached entry, so the admin is forbidden even though the
        // annotation names ADMIN.
        mvc.perform(get("/011/role").cookie(sso.issue("admin@oms.example"))).andExpect(status().isForbidden());
    }

    @Test
    void userAuthenticatedRedirectsOrMocksAnAdminSession() throws Exception {
        mvc.perform(get("/011/auth")).andExpect(status().isUnauthorized()).andExpect(header().string("Location", SSO_URL));
        mvc.perform(get("/011/auth").cookie(sso.issue("admin@oms.example"))).andExpect(status().isOk());
        var headers = new HttpHeaders();
        headers.setAll(Map.of("oms_s", "ops", "oms_au", "ops", "oms_ap", "ops-pw", "c_uid", "42", "c_uname", "carol",
                "c_uemail", "carol@example.test", "c_uphone", "5550100"));
        // The admin header session gets the fixed id -742, not the c_uid value.
        mvc.perform(get("/011/admin").headers(headers)).andExpect(jsonPath("$.id").value(-742));
        // The mock admin session marker does not stay in the MDC after the request.
        assertThat(MDC.get("oms_mock_admin_session")).isNull();
        // A wrong admin password gives 401 with no Location, so it is not sent to SSO.
        headers.set("oms_ap", "wrong");
        mvc.perform(get("/011/admin").headers(headers)).andExpect(status().isUnauthorized())
                .andExpect(header().doesNotExist("Location"));
    }
}
