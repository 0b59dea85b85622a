/*
 * Drives the client's annotation guards and OmsClientService against cookies issued by the
 * imported Sso bean. The nested controller maps one guarded or session-returning method per path
 * under /010. Tests call these paths through MockMvc with cookies or headers, then check the
 * cached user details through OmsClientUtilService and the repositories. A cookie value resolves
 * to cached user details, and tests expire named cache keys to force a fresh resolution. json
 * builds request DTOs from JSON text written with single quotes.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vyom.athena.base.dto.BaseResponseDTO;

import java.util.*;

import javax.servlet.http.Cookie;

import lombok.SneakyThrows;

import org.bravedex.client.aspect.annotation.*;
import org.bravedex.client.dto.enums.*;
import org.bravedex.client.dto.request.*;
import org.bravedex.client.dto.response.*;
import org.bravedex.client.redis.repo.*;
import org.bravedex.client.service.*;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.*;
import org.springframework.web.context.request.RequestContextHolder;

@Import({Client010Test.Endpoints.class, Sso.class})
class Client010Test extends ClientTest {

    // This is the Location header expected on unauthorized responses that send the client to SSO.
    static final String SSO_URL = "https://sso.example.test/login";
    // The SSO identity issued for the admin user.
    static final String ADMIN_EMAIL = "admin@oms.example";

    @RestController
    @RequestMapping("/010")
    static class Endpoints {
        @Autowired
        OmsClientService omsClientService;
        @Autowired
        OmsSessionService omsSessionService;

        /**
         * Only ADMIN is allowed, with no dynamic override.
         */
        @GetMapping("/role")
        @HasRole(roles = UserRole.ADMIN)
        public void role() {
        }

        /**
         * While no dynamic entry is cached, this behaves like the ADMIN-only endpoint. A cached
         * entry keyed by request method plus path replaces that rule.
         */
        @GetMapping("dyn")
        @HasRole(roles = UserRole.ADMIN, isDynamic = true)
        public void dyn() {
        }

        @GetMapping("/perm")
        @HasPermission(permissions = UserPermission.TEST_PERMISSION)
        public void perm() {
        }

        /**
         * Any one of the three auth types is enough. The tests cover an SSO cookie, SHA headers
         * and admin credential headers.
         */
        @GetMapping("/auth")
        @UserAuthenticated(authType = {UserAuthType.OMS_SESSION, UserAuthType.SHA_AUTH, UserAuthType.ADMIN_AUTH})
        public void auth() {
        }

        /**
         * This method has no guard annotation. With no cookie it still answers 401 with the SSO
         * Location, so getSession itself rejects a missing session.
         */
        @GetMapping("/session")
        public OmsSession session() {
            return omsSessionService.getSession();
        }

        /**
         * Only admin credential headers are accepted here. The returned session shows what the
         * guard built from them.
         */
        @GetMapping("/admin")
        @UserAuthenticated(authType = UserAuthType.ADMIN_SESSION)
        public OmsSession admin() {
            return omsSessionService.getSession();
        }

        /**
         * This method is not mapped to a path. The test calls it directly, outside any request, to
         * get the mock session.
         */
        @MockSession
        public OmsSession mock() {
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
    OmsClientService omsClientService;
    @Autowired
    OmsClientUtilService util;

    @Test
    void ssoTokenIsCachedAndANewerOneRevokesTheOlder() throws Exception {
        // Two tokens are issued for the same identity, and both are accepted at first.
        var first = sso.issue(ADMIN_EMAIL);
        var second = sso.issue(ADMIN_EMAIL);
        mvc.perform(get("/010/role").cookie(first)).andExpect(status().isOk());
        mvc.perform(get("/010/role").cookie(second)).andExpect(status().isOk());
        // Expiring the newer token's session key forces it to be resolved again. During that
        // resolution the older token is recorded as revoked.
        expire("oms:user:sessionId:" + second.getValue());
        mvc.perform(get("/010/role").cookie(second)).andExpect(status().isOk());
        assertThat(sso.revoked).containsExactly(first.getValue());
        // Once the SSO helper's identities are cleared, the newer token still works from the
        // cache, while the revoked one is refused.
        sso.emails.clear();
        mvc.perform(get("/010/role").cookie(second)).andExpect(status().isOk());
        mvc.perform(get("/010/role").cookie(first)).andExpect(status().isUnauthorized());
        // Copying the valid user details under the revoked token's key does not let it in. The
        // guard also removes that planted entry.
        context.getBean(ClientUserDetailsRedisRepository.class).setInfo(first.getValue(),
                util.getUserDetails(second.getValue()).get());
        mvc.perform(get("/010/role").cookie(first)).andExpect(status().isUnauthorized());
        assertThat(util.getUserDetails(first.getValue())).isEmpty();
        // Expiring the cache key for the identity makes the newer token unauthorized as well,
        // because the SSO helper can no longer resolve it.
        expire("oms:user:email:" + ADMIN_EMAIL);
        mvc.perform(get("/010/role").cookie(second)).andExpect(status().isUnauthorized());
    }

    @Test
    void roleAndPermissionGuards() throws Exception {
        var agent = agent();
        var admin = sso.issue(ADMIN_EMAIL);
        for (String path : List.of("/010/role", "/010/perm")) {
            // The same token value sent under the cookie name oms_at counts as unauthenticated.
            // The response gives 401 with the SSO Location and exposes that header to browsers.
            mvc.perform(get(path).cookie(new Cookie("oms_at", admin.getValue()))).andExpect(status().isUnauthorized())
                    .andExpect(header().string("Location", SSO_URL))
                    .andExpect(header().string("Access-Control-Expose-Headers", "Location"));
            // An authenticated user lacking the role or permission gets 403, not 401, and no
            // redirect.
            mvc.perform(get(path).cookie(agent)).andExpect(status().isForbidden());
            mvc.perform(get(path).cookie(admin)).andExpect(status().isOk());
        }
    }

    @Test
    void dynamicRolesByMethodAndPath() throws Exception {
        var agent = agent();
        // With nothing cached yet, the static ADMIN rule forbids the agent.
        mvc.perform(get("/010/dyn").cookie(agent)).andExpect(status().isForbidden());
        var method = Endpoints.class.getMethod("dyn");
        // The cache key joins the first request method the util finds for the method with its API
        // path. The entry includes AGENT and excludes ADMIN.
        context.getBean(DynamicUserRoleRedisRepository.class).setInfo(util.getRequestMethod(method).orElseThrow()[0]
                + util.getApiPath(method), json(UserRoleSetDto.class, "{'includedRoles':['AGENT'],'excludedRoles':['ADMIN']}"));
        mvc.perform(get("/010/dyn").cookie(agent)).andExpect(status().isOk());
        // The admin is now forbidden because the cached entry excludes ADMIN.
        mvc.perform(get("/010/dyn").cookie(sso.issue(ADMIN_EMAIL))).andExpect(status().isForbidden());
    }

    @Test
    void userAuthenticatedByAuthType() throws Exception {
        // A request with no credentials at all is redirected to SSO.
        mvc.perform(get("/010/auth")).andExpect(status().isUnauthorized()).andExpect(header().string("Location", SSO_URL));
        mvc.perform(get("/010/auth").cookie(sso.issue(ADMIN_EMAIL))).andExpect(status().isOk());
        // The SHA source and token headers are accepted only when the token matches the source.
        // The token sha-x is refused.
        mvc.perform(get("/010/auth").header("sha_source", "svc").header("sha_auth_token", "sha-svc"))
                .andExpect(status().isOk());
        mvc.perform(get("/010/auth").header("sha_source", "svc").header("sha_auth_token", "sha-x"))
                .andExpect(status().isUnauthorized());
        var headers = new HttpHeaders();
        // The oms_ headers carry the admin credentials, and the c_ headers describe the user the
        // admin session is built for.
        headers.setAll(Map.of("oms_s", "ops", "oms_au", "ops", "oms_ap", "ops-pw", "c_uid", "42", "c_uname", "carol",
                "c_uemail", "carol@example.test", "c_uphone", "5550100"));
        mvc.perform(get("/010/auth").headers(headers)).andExpect(status().isOk());
        // The session id is the fixed -742, not the c_uid header value.
        mvc.perform(get("/010/admin").headers(headers)).andExpect(jsonPath("$.id").value(-742));
        // The mock admin session marker is not left in the MDC after the request ends.
        assertThat(MDC.get("oms_mock_admin_session")).isNull();
        // Without the phone header, the admin session is refused with no Location. Admin-header
        // failures are not sent to SSO.
        headers.remove("c_uphone");
        mvc.perform(get("/010/admin").headers(headers)).andExpect(status().isUnauthorized())
                .andExpect(header().doesNotExist("Location"));
        // A wrong admin password is refused even on the endpoint that accepts other auth types.
        headers.set("oms_ap", "wrong");
        mvc.perform(get("/010/auth").headers(headers)).andExpect(status().isUnauthorized());
    }

    @Test
    void sessionAndLogout() throws Exception {
        var admin = sso.issue(ADMIN_EMAIL);
        mvc.perform(get("/010/session").cookie(admin)).andExpect(jsonPath("$.sessionDetails.email").value(ADMIN_EMAIL));
        mvc.perform(post("/010/logout").cookie(admin)).andExpect(jsonPath("$.message").value("User logged out successfully"));
        // Logout removes the cached user details for the cookie's token.
        assertThat(util.getUserDetails(admin.getValue())).isEmpty();
        mvc.perform(get("/010/session")).andExpect(status().isUnauthorized()).andExpect(header().string("Location", SSO_URL));
    }

    @Test
    void mockSessionOutsideARequest() {
        var endpoints = context.getBean(Endpoints.class);
        // Clearing the request attributes leaves the thread with no current request.
        RequestContextHolder.resetRequestAttributes();
        // The MockSession method still returns a session with the single role MOCK_AGENT. The
        // plain session method throws IllegalStateException instead.
        assertThat(endpoints.mock().getSessionDetails().getRoles()).containsExactly("MOCK_AGENT");
        assertThatThrownBy(endpoints::session).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void usersThroughOms() throws Exception {
        omsClientService.addUser(json(CreateUserRequestDto.class,
                "{'username':'kim','email':'kim@example.test','roles':['AGENT'],'zones':['NORTH']}"));
        omsClientService.registerUser(json(RegisterUserRequestDto.class, "{'username':'kim','password':'pw'}"));
        omsClientService.forgotPassword(json(ForgotPasswordRequestDto.class, "{'username':'kim'}"));
        // The reset succeeds only with the token produced by the preceding forgot-password call.
        assertThat(omsClientService.resetPassword(json(ResetPasswordRequestDto.class,
                "{'username':'kim','password':'new','token':'" + oms.mailedResetToken("kim") + "'}")).getCode()).isZero();
        assertThat(omsClientService.listUsersRoleZoneSpecific(List.of("KYC_AGENT", "AGENT"), List.of("NORTH"), false).getUsers())
                .extracting("username").containsExactly("kim");
        // The added user is id 2, which the update, the read-back and the delete all use.
        omsClientService.updateUser(2L, json(UpdateUserRequestDto.class, "{'lastName':'Lee'}"));
        assertThat(omsClientService.getUserDetails(2L).getLastName()).isEqualTo("Lee");
        omsClientService.deleteUser(2L);
        // After the only agent is deleted, filtering by AGENT returns an empty list.
        assertThat(omsClientService.listUsers("AGENT", null).getUsers()).isEmpty();
    }

    @Test
    void rolesPermissionsZonesThroughOms() throws Exception {
        assertThat(omsClientService.listRoles().getRoles()).containsEntry(2L, "AGENT");
        assertThat(omsClientService.listPermissions().getPermissions()).containsExactly(entry(1L, "TEST_PERMISSION"));
        assertThat(omsClientService.listZones().getZones()).containsExactly("NORTH", "SOUTH", "EAST", "WEST");
        UpdateRoleRequestDto update = json(UpdateRoleRequestDto.class, "{'permissionIds':[1]}");
        // Role 9 does not exist, so the update returns 404 instead of throwing.
        assertThat(omsClientService.updateRole(9L, update).getCode()).isEqualTo(404);
        omsClientService.updateRole(2L, update);
        // createUser returns the new user's id. That user reports the permission its role gained.
        assertThat(omsClientService.getUserDetails(createUser("agent", "pw", "AGENT")).getPermissions()).contains("TEST_PERMISSION");
    }

    @Test
    void dynamicRolesThroughOms() throws Exception {
        omsClientService.createDynamicRole(json(CreateUpdateDynamicRole.class, "{'methodSignature':'GET/d','includeRoles':['AGENT']}"));
        // The update replaces the signature and sets excluded roles. Excluded roles then read back
        // as the UserRole enum.
        omsClientService.updateDynamicRole(1L, json(CreateUpdateDynamicRole.class, "{'methodSignature':'GET/e','excludeRoles':['ADMIN']}"));
        assertThat(omsClientService.fetchDynamicRole(1L).getExcludeRoles()).containsExactly(UserRole.ADMIN);
        // The batch entry sets the API path on record 1.
        omsClientService.updateBatchDynamicRole(json(BatchUpdateDynamicRole.class, "{'dynamicRoles':[{'id':1,'apiPath':'GET/d'}]}"));
        assertThat(omsClientService.fetchAllDynamicRole().getDynamicRoles()).extracting("apiPath").containsExactly("GET/d");
        // Restoring empties the list of dynamic roles.
        omsClientService.restoreDynamicRole();
        assertThat(omsClientService.fetchAllDynamicRole().getDynamicRoles()).isEmpty();
    }

    // Creates an AGENT user in OMS and returns an SSO cookie for that user's identity.
    Cookie agent() {
        createUser("agent", "pw", "AGENT");
        return sso.issue("agent@example.test");
    }

    // @SneakyThrows lets Jackson's checked exceptions escape without a throws clause.
    @SneakyThrows
    static <T> T json(Class<T> type, String json) {
        // Every single quote becomes a double quote, so a value in this JSON cannot itself contain
        // an apostrophe. Each call parses with a new ObjectMapper that has default settings.
        return new ObjectMapper().readValue(json.replace('\'', '"'), type);
    }
}
