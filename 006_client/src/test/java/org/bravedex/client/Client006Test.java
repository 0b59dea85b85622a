/*
 * Checks that a @MockSession method returns the system session both off a request thread and
 * inside a request that carries real cookies, while getSession outside both contexts fails. It
 * also checks that the session comes from the cookies and that only the session's own token
 * invalidates it. Endpoints is injected as a bean, so direct calls still pass through the aspect.
 */
package org.bravedex.client;

import static java.util.concurrent.CompletableFuture.supplyAsync;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.servlet.http.Cookie;

import org.bravedex.client.aspect.annotation.MockSession;
import org.bravedex.client.dto.response.OmsSession;
import org.bravedex.client.service.OmsSessionService;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@Import(Client006Test.Endpoints.class)
class Client006Test extends ClientTest {

    @RestController
    static class Endpoints {
        @Autowired
        OmsSessionService omsSessionService;

        @GetMapping("/006/session")
        public OmsSession session() {
            return omsSessionService.getSession();
        }

        @PostMapping("/006/invalidate")
        public void invalidate() {
            omsSessionService.invalidateSession();
        }

        /**
         * Mapped and annotated, so the mock session applies to HTTP calls as well as direct calls.
         */
        @GetMapping("/006/system")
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
    void mockSessionMethodHasTheSystemSessionInAndOutsideARequest() throws Exception {
        // On a pool thread with no request, the session details carry id -1 and the system user.
        assertThat(supplyAsync(endpoints::system).join().getSessionDetails()).extracting("id", "username", "email")
                .containsExactly(-1L, "SYSTEM", "oms@system.example");
        // The admin's cookies are ignored here: the mock session takes precedence and the body
        // shows id -1.
        mvc.perform(get("/006/system").cookie(login(ADMIN, ADMIN_PASSWORD))).andExpect(jsonPath("$.id").value(-1));
        // getSession on a thread with neither a request nor a running @MockSession method throws
        // IllegalStateException, which join wraps, hence the cause check.
        assertThatThrownBy(() -> supplyAsync(omsSessionService::getSession).join())
                .hasCauseInstanceOf(IllegalStateException.class);
    }

    @Test
    void sessionIsReadFromTheCookies() throws Exception {
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        mvc.perform(get("/006/session").cookie(admin))
                .andExpect(jsonPath("$.id").value(1)).andExpect(jsonPath("$.sessionDetails.username").value("admin"));
        // A token that does not match gets 401 and no session body.
        mvc.perform(get("/006/session").cookie(admin[0], new Cookie("oms_at", "forged")))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.id").doesNotExist());
    }

    @Test
    void onlyTheSessionsOwnTokenInvalidatesIt() throws Exception {
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        // The response status is not checked. What matters is that the session still reads as
        // valid on the next request.
        mvc.perform(post("/006/invalidate").cookie(admin[0], new Cookie("oms_at", "forged")));
        mvc.perform(get("/006/session").cookie(admin)).andExpect(status().isOk());
        // With both real cookies the invalidation takes effect, and the next read is refused.
        mvc.perform(post("/006/invalidate").cookie(admin));
        mvc.perform(get("/006/session").cookie(admin)).andExpect(status().isUnauthorized());
    }
}
