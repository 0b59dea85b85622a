/*
 * Checks how include and exclude lists decide the role and permission guards, and how each
 * @UserAuthenticated auth type is satisfied: OMS session cookies, SHA headers, admin headers, and
 * admin headers plus client user headers. The Caller beans fix the validation rules. A SHA token
 * passes when it equals "sha-" followed by the source. The admin check joins admin, password and
 * source with colons and compares the result to one fixed string. The admin and sha helpers build
 * requests that meet these rules except for the varying password or token. The last test also
 * checks that the admin-session marker is in the MDC only while the guarded method runs.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.bravedex.client.dto.enums.UserAuthType.ADMIN_AUTH;
import static org.bravedex.client.dto.enums.UserAuthType.ADMIN_SESSION;
import static org.bravedex.client.dto.enums.UserAuthType.SHA_AUTH;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.servlet.http.Cookie;

import org.bravedex.client.aspect.annotation.HasPermission;
import org.bravedex.client.aspect.annotation.HasRole;
import org.bravedex.client.aspect.annotation.UserAuthenticated;
import org.bravedex.client.dto.enums.UserPermission;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.service.CryptoValidationService;
import org.bravedex.client.service.OmsAdminValidationService;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@Import({Client004Test.Endpoints.class, Client004Test.Caller.class})
class Client004Test extends ClientTest {

    // With the admin helper's source "svc" and admin "ops", only the password "pw" yields the
    // accepted joined string.
    @TestConfiguration
    static class Caller {
        @Bean
        CryptoValidationService cryptoValidationService() {
            return (source, token) -> ("sha-" + source).equals(token);
        }

        @Bean
        OmsAdminValidationService omsAdminValidationService() {
            return new OmsAdminValidationService() {
                public boolean isValidOmsAdmin(String admin, String password, String source) {
                    return "ops:pw:svc".equals(admin + ":" + password + ":" + source);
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
         * A user passes when one of its roles is included and not excluded. AGENT is both included
         * and excluded, so in practice only KYC_AGENT admits a user. A user holding AGENT and
         * KYC_AGENT still passes through KYC_AGENT.
         */
        @GetMapping("/004/role")
        @HasRole(include = {UserRole.AGENT, UserRole.KYC_AGENT}, exclude = UserRole.AGENT)
        public String role() {
            return "ok";
        }

        /**
         * With no include list, any role that is not excluded admits the user, so an AGENT passes.
         */
        @GetMapping("/004/staff")
        @HasRole(exclude = UserRole.ADMIN)
        public String staff() {
            return "ok";
        }

        @GetMapping("/004/permission")
        @HasPermission(permissions = UserPermission.TEST_PERMISSION)
        public String permission() {
            return "ok";
        }

        /**
         * With no lists, the test expects any permission the admin holds to admit it.
         */
        @GetMapping("/004/any-permission")
        @HasPermission
        public String anyPermission() {
            return "ok";
        }

        /**
         * The admin is refused here, so in this test it holds no permission outside the excluded
         * one.
         */
        @GetMapping("/004/no-permission")
        @HasPermission(exclude = UserPermission.TEST_PERMISSION)
        public String noPermission() {
            return "ok";
        }

        @GetMapping("/004/session")
        @UserAuthenticated
        public String session() {
            return "ok";
        }

        @GetMapping("/004/sha")
        @UserAuthenticated(authType = SHA_AUTH)
        public String sha() {
            return "ok";
        }

        @GetMapping("/004/admin")
        @UserAuthenticated(authType = ADMIN_AUTH)
        public String admin() {
            return "ok";
        }

        @GetMapping("/004/admin-session")
        @UserAuthenticated(authType = {SHA_AUTH, ADMIN_SESSION})
        public String adminSession() {
            // String.valueOf turns an absent MDC value into the text "null". The response body
            // therefore shows whether the admin-session path set the marker.
            return String.valueOf(MDC.get("oms_mock_admin_session"));
        }
    }

    // Source and admin name are fixed; only the password varies between calls.
    static MockHttpServletRequestBuilder admin(String path, String password) {
        return get(path).header("oms_s", "svc").header("oms_au", "ops").header("oms_ap", password);
    }

    // Source is fixed at "svc", so a token passes only if it is "sha-svc".
    static MockHttpServletRequestBuilder sha(String path, String token) {
        return get(path).header("sha_source", "svc").header("sha_auth_token", token);
    }

    @Test
    void roleGuardLetsInAUserWithAnIncludedRoleThatIsNotExcluded() throws Exception {
        createUser("agent", "pw", "AGENT");
        createUser("both", "pw", "AGENT", "KYC_AGENT");
        Cookie[] agent = login("agent", "pw");
        mvc.perform(get("/004/role")).andExpect(status().isUnauthorized());
        // The admin has no included role, so it gets 403 rather than 401.
        mvc.perform(get("/004/role").cookie(login(ADMIN, ADMIN_PASSWORD))).andExpect(status().isForbidden());
        mvc.perform(get("/004/role").cookie(agent)).andExpect(status().isForbidden());
        mvc.perform(get("/004/role").cookie(login("both", "pw"))).andExpect(content().string("ok"));
        mvc.perform(get("/004/staff").cookie(agent)).andExpect(content().string("ok"));
    }

    @Test
    void permissionGuardLetsInAUserWithAnIncludedPermissionThatIsNotExcluded() throws Exception {
        createUser("agent", "pw", "AGENT");
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        mvc.perform(get("/004/permission")).andExpect(status().isUnauthorized());
        mvc.perform(get("/004/permission").cookie(login("agent", "pw"))).andExpect(status().isForbidden());
        mvc.perform(get("/004/permission").cookie(admin)).andExpect(content().string("ok"));
        mvc.perform(get("/004/any-permission").cookie(admin)).andExpect(content().string("ok"));
        mvc.perform(get("/004/no-permission").cookie(admin)).andExpect(status().isForbidden());
    }

    @Test
    void omsSessionAuthenticates() throws Exception {
        mvc.perform(get("/004/session")).andExpect(status().isUnauthorized());
        mvc.perform(get("/004/session").cookie(login(ADMIN, ADMIN_PASSWORD))).andExpect(content().string("ok"));
    }

    @Test
    void onlyAShaTokenTheCallerTrustsAuthenticatesWhereShaIsAsked() throws Exception {
        mvc.perform(sha("/004/sha", "sha-svc")).andExpect(content().string("ok"));
        mvc.perform(sha("/004/sha", "sha-other")).andExpect(status().isUnauthorized());
        // A valid session cookie does not satisfy an endpoint that asks only for SHA.
        mvc.perform(get("/004/sha").cookie(login(ADMIN, ADMIN_PASSWORD))).andExpect(status().isUnauthorized());
    }

    @Test
    void adminHeadersTheCallerTrustsAuthenticate() throws Exception {
        mvc.perform(admin("/004/admin", "pw")).andExpect(content().string("ok"));
        mvc.perform(admin("/004/admin", "wrong")).andExpect(status().isUnauthorized());
    }

    @Test
    void adminSessionNeedsTheClientUserAndIsInTheMdcOnlyWhileTheMethodRuns() throws Exception {
        // The builder is mutable. The later header call adds c_uphone to this same request, which
        // still carries every earlier header.
        MockHttpServletRequestBuilder request = admin("/004/admin-session", "pw").header("c_uid", "42")
                .header("c_uname", "carol").header("c_uemail", "carol@example.test");
        // Without c_uphone the client user is incomplete, and neither SHA nor ADMIN_SESSION holds.
        mvc.perform(request).andExpect(status().isUnauthorized());
        mvc.perform(request.header("c_uphone", "5550100")).andExpect(content().string("true"));
        // MockMvc runs the request on the test thread, so a null here shows the marker was cleared
        // after the method returned.
        assertThat(MDC.get("oms_mock_admin_session")).isNull();
        // The SHA path passes without setting the marker, so the body is "null".
        mvc.perform(sha("/004/admin-session", "sha-svc")).andExpect(content().string("null"));
    }
}
