/*
 * Exercises the client's login, authentication and role guards through MockMvc against endpoints
 * in the nested controller, which the import adds to the test context. The login endpoint calls
 * OmsClientService and carries @PostAuthenticate. The tests expect that annotation to set the
 * oms_uid and oms_at cookies from the record accessors it names, and to cache the user in
 * ClientUserDetailsRedisRepository under the user id. The guard tests take cookies from the
 * inherited login helper and replay them whole, altered or in part, and again after logout.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.vyom.athena.base.exception.TransportException;
import javax.servlet.http.Cookie;
import org.bravedex.client.aspect.annotation.*;
import org.bravedex.client.dto.enums.*;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.service.OmsClientService;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.*;

@Import(Client021Test.Endpoints.class)
class Client021Test extends ClientTest {

    public record Login(Long uid, String token, int code, String message) {
    }

    @RestController
    static class Endpoints {
        @Autowired
        OmsClientService omsClientService;

        @GetMapping("/021/admin")
        @HasRole(roles = UserRole.ADMIN)
        @HasPermission(permissions = UserPermission.TEST_PERMISSION)
        public String admin() {
            return "admin";
        }

        @GetMapping("/021/authenticated")
        @UserAuthenticated
        public String authenticated() {
            return "authenticated";
        }

        /**
         * maxAuthDuration = 60 matches the 60-second max age that the first test expects on
         * oms_uid.
         */
        @PostMapping("/021/login")
        @PostAuthenticate(uidMethod = "uid", atMethod = "token", maxAuthDuration = 60)
        public Login login(@RequestBody LoginRequestDto request) throws TransportException {
            // A refused login still returns a Login that carries the code and message from the
            // service, and the refused-login test reads both from the JSON body.
            AuthResponseDto auth = omsClientService.loginUsingPassword(request);
            return new Login(auth.getUserId(), auth.getAccessToken(), auth.getCode(), auth.getMessage());
        }

        @PostMapping("/021/logout")
        public void logout() {
            omsClientService.logoutUser();
        }
    }

    @Autowired
    ClientUserDetailsRedisRepository sessions;

    @Test
    void loginCachesTheUserAndSetsHttpOnlyCookiesFromTheNamedMethods() throws Exception {
        // Sent as HTTPS to a subdomain host: the oms_uid cookie must be scoped to bravedex.org,
        // secure and HttpOnly, and the oms_at cookie is kept for the check below.
        Cookie at = mvc.perform(post("http://app.bravedex.org/021/login").secure(true).contentType(APPLICATION_JSON)
                        .content("{\"username\":\"admin\",\"password\":\"secret\"}"))
                .andExpect(cookie().value("oms_uid", "1")).andExpect(cookie().domain("oms_uid", "bravedex.org"))
                .andExpect(cookie().maxAge("oms_uid", 60)).andExpect(cookie().httpOnly("oms_uid", true))
                .andExpect(cookie().secure("oms_uid", true)).andReturn().getResponse().getCookie("oms_at");
        // The session is cached under the numeric user id, and its token must be the exact value
        // sent as oms_at.
        assertThat(sessions.getInfo(1L).getToken()).isEqualTo(at.getValue());
    }

    @Test
    void refusedLoginAnswersTheCodeAndCachesNothing() throws Exception {
        mvc.perform(post("/021/login").contentType(APPLICATION_JSON).content("{\"username\":\"admin\",\"password\":\"no\"}"))
                .andExpect(jsonPath("$.code").value(401)).andExpect(jsonPath("$.message").value("Wrong username or password"));
        // A refused login must leave no session cached for user 1.
        assertThat(sessions.getInfo(1L)).isNull();
    }

    @Test
    void userAuthenticatedLetsInOnlyTheTokenCachedForTheUserUntilLogout() throws Exception {
        // The tests below use index 0 as the oms_uid cookie and index 1 as oms_at.
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        mvc.perform(get("/021/authenticated").cookie(admin)).andExpect(status().isOk());
        // Each refusal changes one thing: a uid that is not a number, no uid, a token that is not
        // the cached one, and a real token presented under another user id.
        mvc.perform(get("/021/authenticated").cookie(new Cookie("oms_uid", "x"), admin[1]))
                .andExpect(status().isUnauthorized());
        mvc.perform(get("/021/authenticated").cookie(admin[1])).andExpect(status().isUnauthorized());
        mvc.perform(get("/021/authenticated").cookie(admin[0], new Cookie("oms_at", "forged")))
                .andExpect(status().isUnauthorized());
        mvc.perform(get("/021/authenticated").cookie(new Cookie("oms_uid", "2"), admin[1]))
                .andExpect(status().isUnauthorized());
        // The logout status is not checked; what is checked is that the same cookies are refused
        // afterwards.
        mvc.perform(post("/021/logout").cookie(admin));
        mvc.perform(get("/021/authenticated").cookie(admin)).andExpect(status().isUnauthorized());
    }

    @Test
    void roleAndPermissionGuardsReadTheCachedUser() throws Exception {
        createUser("agent", "pw", "AGENT");
        // An AGENT user has neither ADMIN nor TEST_PERMISSION, and this guard is expected to
        // answer 401 for it.
        mvc.perform(get("/021/admin").cookie(login("agent", "pw"))).andExpect(status().isUnauthorized());
        mvc.perform(get("/021/admin").cookie(login(ADMIN, ADMIN_PASSWORD))).andExpect(status().isOk());
    }
}
