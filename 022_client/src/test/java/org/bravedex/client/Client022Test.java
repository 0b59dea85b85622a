/*
 * Drives the client guards through MockMvc against a nested controller under /022 and the Sso
 * bean, both imported into the test context. Sso issues a cookie for an email and records each
 * issued token in its emails map. Clearing that map or expiring a Redis key shows which answers
 * come from the client's cache. The tests cover which of two tokens stays active for a user, 401
 * against 403, a dynamic role keyed by a handler's method and path, @UserAuthenticated auth types,
 * and logout.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.vyom.athena.base.dto.BaseResponseDTO;

import java.util.*;

import javax.servlet.http.Cookie;


import org.bravedex.client.aspect.annotation.*;
import org.bravedex.client.dto.enums.*;
import org.bravedex.client.dto.response.*;
import org.bravedex.client.redis.repo.*;
import org.bravedex.client.service.*;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.*;

@Import({Client022Test.Endpoints.class, Sso.class})
class Client022Test extends ClientTest {

    // Email of the admin user, whose active token the first test reads under user id 1.
    static final String ADMIN_EMAIL = "admin@oms.example";

    @RestController
    @RequestMapping("/022")
    static class Endpoints {
        @Autowired
        OmsClientService omsClientService;
        @Autowired
        OmsSessionService omsSessionService;

        /**
         * Spring joins the class prefix and this path into /022/role; isDynamic lets a dynamic
         * role stored for this handler replace the fixed ADMIN rule.
         */
        @GetMapping("role")
        @HasRole(roles = UserRole.ADMIN, isDynamic = true)
        public void role() {
        }

        @GetMapping("/perm")
        @HasPermission(permissions = UserPermission.TEST_PERMISSION)
        public void perm() {
        }

        /**
         * Any one listed type is enough: an Sso cookie, matching sha headers or the oms_ headers
         * each get 200.
         */
        @GetMapping("/auth")
        @UserAuthenticated(authType = {UserAuthType.OMS_SESSION, UserAuthType.SHA_AUTH, UserAuthType.ADMIN_AUTH})
        public void auth() {
        }

        @GetMapping("/session")
        public OmsSession session() {
            return omsSessionService.getSession();
        }

        /**
         * Only ADMIN_SESSION is accepted here, and the session built from the request headers is
         * returned as JSON.
         */
        @GetMapping("/admin")
        @UserAuthenticated(authType = UserAuthType.ADMIN_SESSION)
        public OmsSession admin() {
            return omsSessionService.getSession();
        }

        @PostMapping("/logout")
        public BaseResponseDTO logout() {
            return omsClientService.logoutUser();
        }
    }

    @Autowired
    Sso sso;
    @Autowired
    ClientUserDetailsRedisRepository details;

    @Test
    void ssoTokenIsCachedAndActiveByUserIdTillANewerOneSupersedesIt() throws Exception {
        var first = sso.issue(ADMIN_EMAIL);
        var second = sso.issue(ADMIN_EMAIL);
        // The first use of each token caches the user, and the newer token becomes the one stored
        // for user id 1.
        mvc.perform(get("/022/role").cookie(first)).andExpect(status().isOk());
        mvc.perform(get("/022/role").cookie(second)).andExpect(status().isOk());
        assertThat(context.getBean(UserAccessTokenRedisRepository.class).getAccessToken(1L)).isEqualTo(second.getValue());
        // The older token is now refused and its cached details are gone while Sso still knows it,
        // so the refusal comes from the client.
        mvc.perform(get("/022/role").cookie(first)).andExpect(status().isUnauthorized());
        assertThat(details.getInfo(first.getValue())).isNull();
        assertThat(sso.emails).containsKey(first.getValue());
        // Once Sso knows no token, the 200 that follows can only come from the cache.
        sso.emails.clear();
        mvc.perform(get("/022/role").cookie(second)).andExpect(status().isOk());
        // After oms:user:id:1 expires, the token that was still served from the cache is refused.
        expire("oms:user:id:1");
        mvc.perform(get("/022/role").cookie(second)).andExpect(status().isUnauthorized());
    }

    @Test
    void roleAndPermissionGuards() throws Exception {
        createUser("agent", "pw", "AGENT");
        var agent = sso.issue("agent@example.test");
        var admin = sso.issue(ADMIN_EMAIL);
        for (String path : List.of("/022/role", "/022/perm")) {
            // The right token value under the name oms_at is refused with 401, while the
            // authenticated agent, lacking ADMIN and TEST_PERMISSION, gets 403 on both paths.
            mvc.perform(get(path).cookie(new Cookie("oms_at", admin.getValue()))).andExpect(status().isUnauthorized());
            mvc.perform(get(path).cookie(agent)).andExpect(status().isForbidden());
            mvc.perform(get(path).cookie(admin)).andExpect(status().isOk());
        }
    }

    @Test
    void dynamicRolesByMethodAndPath() throws Exception {
        createUser("agent", "pw", "AGENT");
        var util = context.getBean(OmsClientUtilService.class);
        var method = Endpoints.class.getMethod("role");
        UserRoleSetDto roles = new UserRoleSetDto();
        roles.setIncludedRoles(Set.of(UserRole.AGENT));
        roles.setExcludedRoles(Set.of(UserRole.ADMIN));
        // The key is the first request method of role() followed by its API path; including AGENT
        // and excluding ADMIN reverses who may call it.
        context.getBean(DynamicUserRoleRedisRepository.class)
                .setInfo(util.getRequestMethod(method).orElseThrow()[0] + util.getApiPath(method), roles);
        mvc.perform(get("/022/role").cookie(sso.issue("agent@example.test"))).andExpect(status().isOk());
        mvc.perform(get("/022/role").cookie(sso.issue(ADMIN_EMAIL))).andExpect(status().isForbidden());
    }

    @Test
    void userAuthenticatedByAuthType() throws Exception {
        mvc.perform(get("/022/auth")).andExpect(status().isUnauthorized());
        mvc.perform(get("/022/auth").cookie(sso.issue(ADMIN_EMAIL))).andExpect(status().isOk());
        // The sha token must fit the source: sha-svc passes for svc, sha-x does not.
        mvc.perform(get("/022/auth").header("sha_source", "svc").header("sha_auth_token", "sha-svc"))
                .andExpect(status().isOk());
        mvc.perform(get("/022/auth").header("sha_source", "svc").header("sha_auth_token", "sha-x"))
                .andExpect(status().isUnauthorized());
        var headers = new HttpHeaders();
        // With oms_s, oms_au, oms_ap and the four c_ headers, /022/auth lets the request in and
        // /022/admin answers a session whose id is expected to be -742.
        headers.setAll(Map.of("oms_s", "ops", "oms_au", "ops", "oms_ap", "ops-pw", "c_uid", "42", "c_uname", "carol",
                "c_uemail", "carol@example.test", "c_uphone", "5550100"));
        mvc.perform(get("/022/auth").headers(headers)).andExpect(status().isOk());
        mvc.perform(get("/022/admin").headers(headers)).andExpect(jsonPath("$.id").value(-742));
        // Without c_uphone, ADMIN_SESSION refuses the request, and a wrong oms_ap below makes
        // /022/auth refuse it as well.
        headers.remove("c_uphone");
        mvc.perform(get("/022/admin").headers(headers)).andExpect(status().isUnauthorized());
        headers.set("oms_ap", "wrong");
        mvc.perform(get("/022/auth").headers(headers)).andExpect(status().isUnauthorized());
    }

    @Test
    void sessionAndLogout() throws Exception {
        var admin = sso.issue(ADMIN_EMAIL);
        mvc.perform(get("/022/session").cookie(admin)).andExpect(jsonPath("$.sessionDetails.email").value(ADMIN_EMAIL));
        mvc.perform(post("/022/logout").cookie(admin)).andExpect(status().isOk());
        // Logout drops the details cached under the token.
        assertThat(details.getInfo(admin.getValue())).isNull();
    }
}
