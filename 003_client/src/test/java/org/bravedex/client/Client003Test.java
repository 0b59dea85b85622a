/*
 * Checks three things: a @MockSession method gives a system session only while it runs, even on a
 * thread with no request; the role and permission guards answer 401 without a session and 403 for
 * a session lacking the role or permission; and the session is read from the cookies and is
 * invalidated only when both cookies are sent. Endpoints is injected as a bean, so direct calls to
 * its methods still pass through the aspects.
 */
package org.bravedex.client;

import static java.util.concurrent.CompletableFuture.supplyAsync;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.servlet.http.Cookie;

import org.bravedex.client.aspect.annotation.HasPermission;
import org.bravedex.client.aspect.annotation.HasRole;
import org.bravedex.client.aspect.annotation.MockSession;
import org.bravedex.client.dto.enums.UserPermission;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.response.OmsSession;
import org.bravedex.client.service.OmsSessionService;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@Import(Client003Test.Endpoints.class)
class Client003Test extends ClientTest {

    @RestController
    static class Endpoints {
        @Autowired
        OmsSessionService omsSessionService;

        @GetMapping("/003/role")
        @HasRole(roles = {UserRole.KYC_AGENT, UserRole.ADMIN})
        public String role() {
            return "ok";
        }

        @GetMapping("/003/permission")
        @HasPermission(permissions = UserPermission.TEST_PERMISSION)
        public String permission() {
            return "ok";
        }

        @GetMapping("/003/session")
        public OmsSession session() {
            return omsSessionService.getSession();
        }

        @PostMapping("/003/invalidate")
        public void invalidate() {
            omsSessionService.invalidateSession();
        }

        /**
         * Has no request mapping and is only called directly on the injected bean, outside any
         * request.
         */
        @MockSession
        public OmsSession system() {
            return omsSessionService.getSession();
        }
    }

    @Autowired
    Endpoints endpoints;

    @Autowired
    OmsSessionService omsSessionService;

    @Test
    void mockSessionMethodOutsideARequestHasTheSystemSessionOnlyWhileItRuns() {
        // supplyAsync runs on a pool thread with no request. The mock session there has id -1 and
        // system details.
        OmsSession system = supplyAsync(endpoints::system).join();
        assertThat(system.getId()).isEqualTo(-1L);
        assertThat(system.getSessionDetails()).extracting("username", "lastName", "token")
                .containsExactly("OMS", "SYSTEM", "mock_token");
        // Once system() has returned, getSession on the same thread throws IllegalStateException,
        // so the mock session does not outlive the call. join wraps the exception in a
        // CompletionException, hence the cause check.
        assertThatThrownBy(() -> supplyAsync(() -> {
            endpoints.system();
            return omsSessionService.getSession();
        }).join()).hasCauseInstanceOf(IllegalStateException.class);
    }

    @Test
    void roleAndPermissionGuardsAnswer401WithoutASessionAnd403WithoutTheRoleOrPermission() throws Exception {
        createUser("agent", "pw", "AGENT");
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        Cookie[] agent = login("agent", "pw");
        // The admin holds both ADMIN and TEST_PERMISSION. An AGENT user holds neither and gets
        // 403, while no cookies at all gets 401.
        for (String path : new String[] {"/003/role", "/003/permission"}) {
            mvc.perform(get(path)).andExpect(status().isUnauthorized());
            mvc.perform(get(path).cookie(agent)).andExpect(status().isForbidden());
            mvc.perform(get(path).cookie(admin)).andExpect(content().string("ok"));
        }
    }

    @Test
    void sessionIsReadFromTheCookiesAndInvalidatedOnlyWithItsToken() throws Exception {
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        mvc.perform(get("/003/session").cookie(admin))
                .andExpect(jsonPath("$.id").value(1)).andExpect(jsonPath("$.sessionDetails.username").value("admin"));
        // A mismatched token gets 401 with no session body.
        mvc.perform(get("/003/session").cookie(admin[0], new Cookie("oms_at", "forged")))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.id").doesNotExist());
        // Sending only the user id cookie does not invalidate; the next read with both cookies
        // still returns user 1.
        mvc.perform(post("/003/invalidate").cookie(admin[0])).andExpect(status().isOk());
        mvc.perform(get("/003/session").cookie(admin)).andExpect(jsonPath("$.id").value(1));
        // With both cookies the session is invalidated, and reading it afterwards is refused.
        mvc.perform(post("/003/invalidate").cookie(admin)).andExpect(status().isOk());
        mvc.perform(get("/003/session").cookie(admin)).andExpect(status().isUnauthorized());
    }
}
