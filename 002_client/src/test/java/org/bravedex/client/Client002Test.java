/*
 * Uses the helpers inherited from OmsCallsTest to check three things: dynamic roles are saved,
 * fetched and restored through the client service; the role guard on an isDynamic method adds
 * roles cached in Redis under that method's signature; and @UserAuthenticated with several auth
 * types passes when the request satisfies any one of them. The Caller configuration replaces
 * crypto and admin validation with fixed rules. A SHA token is valid when it equals "sha-"
 * followed by the source. Admin credentials are valid for exactly one admin, password and source
 * triple.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.util.*;
import javax.servlet.http.Cookie;
import org.bravedex.client.aspect.annotation.*;
import org.bravedex.client.dto.enums.*;
import org.bravedex.client.dto.request.*;
import org.bravedex.client.dto.response.*;
import org.bravedex.client.redis.repo.*;
import org.bravedex.client.service.*;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.*;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.*;

@Import({Client002Test.Endpoints.class, Client002Test.Caller.class})
class Client002Test extends OmsCallsTest {

    // Key under which the guard looks up the dynamic roles of Endpoints.dynamic. The nested class
    // is written with its binary name, joined by $.
    static final String SIGNATURE = "String org.bravedex.client.Client002Test$Endpoints.dynamic()";

    @TestConfiguration
    static class Caller {
        /**
         * For example, source "svc" with token "sha-svc" passes, and "sha-x" fails.
         */
        @Bean
        CryptoValidationService cryptoValidationService() {
            return (source, token) -> ("sha-" + source).equals(token);
        }

        @Bean
        OmsAdminValidationService omsAdminValidationService() {
            // List.equals compares element by element, so only the one fixed triple in that order
            // is accepted. Any null argument simply fails the comparison.
            return new OmsAdminValidationService() {
                public boolean isValidOmsAdmin(String admin, String password, String source) {
                    return List.of(admin, password, source).equals(List.of("ops-admin", "ops-secret", "ops"));
                }

                public Long getClientIdPrefix(String source) {
                    return null;
                }
            };
        }
    }

    @RestController
    static class Endpoints {
        /**
         * The annotation includes ADMIN, and isDynamic makes the guard also apply the roles cached
         * for this method's signature.
         */
        @GetMapping("/002/dynamic")
        @HasRole(include = UserRole.ADMIN, isDynamic = true)
        public String dynamic() {
            return "dynamic";
        }

        @GetMapping("/002/sha")
        @UserAuthenticated(authType = {UserAuthType.OMS_SESSION, UserAuthType.SHA_AUTH})
        public String sha() {
            return "sha";
        }

        @GetMapping("/002/admin")
        @UserAuthenticated(authType = UserAuthType.ADMIN_AUTH)
        public String admin() {
            return "admin";
        }

        /**
         * ADMIN_SESSION needs the admin headers and the client user headers, including a phone.
         */
        @GetMapping("/002/admin-session")
        @UserAuthenticated(authType = UserAuthType.ADMIN_SESSION)
        public String adminSession() {
            return "admin-session";
        }
    }

    @Autowired
    DynamicUserRoleRedisRepository dynamicRoles;

    @Test
    void dynamicRolesAreSavedFetchedAndRestoredThroughOms() throws Exception {
        // An update with no id stores the first dynamic role, which then appears with id 1.
        // Restore afterwards leaves id 1 answering 404.
        assertThat(service.updateDynamicRole(dto(CreateUpdateDynamicRole.class,
                Map.of("methodSignature", SIGNATURE, "includeRoles", List.of("AGENT")))).getCode()).isZero();
        assertThat(service.fetchAllDynamicRole().getDynamicRoles()).extracting("id", "methodSignature", "includeRoles")
                .containsExactly(tuple(1L, SIGNATURE, List.of(UserRole.AGENT)));
        assertThat(service.fetchDynamicRole(1L)).extracting("code", "id", "methodSignature", "includeRoles")
                .containsExactly(0, 1L, SIGNATURE, List.of(UserRole.AGENT));
        assertThat(service.restoreDynamicRole().getCode()).isZero();
        assertThat(service.fetchDynamicRole(1L).getCode()).isEqualTo(404);
    }

    @Test
    void roleGuardAddsTheDynamicRolesCachedForTheMethodSignature() throws Exception {
        createUser("kim", "pw", "AGENT");
        Cookie[] agent = login("kim", "pw");
        // Before anything is cached for the signature, an AGENT user is refused because only ADMIN
        // is included.
        mvc.perform(get("/002/dynamic").cookie(agent)).andExpect(status().isForbidden());
        dynamicRoles.setInfo(SIGNATURE, dto(UserRoleSetDto.class, Map.of("includedRoles", List.of("AGENT"),
                "excludedRoles", List.of("ADMIN"))));
        mvc.perform(get("/002/dynamic").cookie(agent)).andExpect(content().string("dynamic"));
        // The cached exclusion of ADMIN overrides the annotation's ADMIN include, so the admin is
        // now refused.
        mvc.perform(get("/002/dynamic").cookie(login(ADMIN, ADMIN_PASSWORD))).andExpect(status().isForbidden());
    }

    @Test
    void userAuthenticatedPassesOnTheFirstAuthTypeTheRequestSatisfies() throws Exception {
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        mvc.perform(get("/002/sha")).andExpect(status().isUnauthorized());
        // A known user id with a token that is not cached fails. Without SHA headers there is no
        // other auth type to fall back on.
        mvc.perform(get("/002/sha").cookie(new Cookie("oms_uid", "1"), new Cookie("oms_at", "forged")))
                .andExpect(status().isUnauthorized());
        mvc.perform(get("/002/sha").cookie(admin)).andExpect(content().string("sha"));
        // SHA headers alone pass, with no cookies at all.
        mvc.perform(get("/002/sha").header("sha_source", "svc").header("sha_auth_token", "sha-svc"))
                .andExpect(content().string("sha"));
        mvc.perform(get("/002/sha").header("sha_source", "svc").header("sha_auth_token", "sha-x"))
                .andExpect(status().isUnauthorized());
        HttpHeaders headers = new HttpHeaders();
        // Admin credentials plus a client user id, name and email, but no phone yet.
        headers.setAll(Map.of("oms_s", "ops", "oms_au", "ops-admin", "oms_ap", "ops-secret",
                "c_uid", "42", "c_uname", "carol", "c_uemail", "carol@example.test"));
        mvc.perform(get("/002/admin").headers(headers)).andExpect(content().string("admin"));
        // The same headers pass ADMIN_AUTH but not ADMIN_SESSION, which also needs c_uphone.
        mvc.perform(get("/002/admin-session").headers(headers)).andExpect(status().isUnauthorized());
        headers.set("c_uphone", "5550100");
        mvc.perform(get("/002/admin-session").headers(headers)).andExpect(content().string("admin-session"));
        // A wrong admin password fails both admin types, even with every client user header
        // present.
        headers.set("oms_ap", "wrong");
        mvc.perform(get("/002/admin").headers(headers)).andExpect(status().isUnauthorized());
        mvc.perform(get("/002/admin-session").headers(headers)).andExpect(status().isUnauthorized());
    }
}
