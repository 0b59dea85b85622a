/*
 * Tests the 019 module's guards against the user details cached at login, using a login endpoint
 * without PostAuthenticate that returns AuthResponseDto as is. The tests check that a successful
 * login caches the roles. They check that UserAuthenticated accepts only the uid and token pair
 * matching the cache, until logout. They also check that the stacked role and permission guards
 * admit the admin.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.vyom.athena.base.dto.BaseResponseDTO;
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

@Import(Client019Test.Endpoints.class)
class Client019Test extends ClientTest {

    @RestController
    static class Endpoints {
        @Autowired
        OmsClientService omsClientService;

        /**
         * Both guards sit on one method. The admin passes them, and the agent is refused.
         */
        @GetMapping("/019/admin")
        @HasRole(roles = UserRole.ADMIN)
        @HasPermission(permissions = UserPermission.TEST_PERMISSION)
        public String admin() {
            return "admin";
        }

        @GetMapping("/019/authenticated")
        @UserAuthenticated
        public String authenticated() {
            return "authenticated";
        }

        @PostMapping("/019/login")
        public AuthResponseDto login(@RequestBody LoginRequestDto request) throws TransportException {
            return omsClientService.loginUsingPassword(request);
        }

        @PostMapping("/019/logout")
        public BaseResponseDTO logout() {
            return omsClientService.logoutUser();
        }
    }

    @Autowired
    ClientUserDetailsRedisRepository sessions;

    @Test
    void loginCachesTheUserAndARefusalAnswersTheCodeAndCachesNothing() throws Exception {
        // The refusal reaches the body as code 401 with its message and leaves nothing cached for
        // user 1.
        mvc.perform(post("/019/login").contentType(APPLICATION_JSON).content("{\"username\":\"admin\",\"password\":\"no\"}"))
                .andExpect(jsonPath("$.code").value(401)).andExpect(jsonPath("$.message").value("Wrong username or password"));
        assertThat(sessions.getInfo(1L)).isNull();
        // A successful login returns userId 1 in the body and caches that user's roles.
        mvc.perform(post("/019/login").contentType(APPLICATION_JSON).content("{\"username\":\"admin\",\"password\":\"secret\"}"))
                .andExpect(jsonPath("$.userId").value(1));
        assertThat(sessions.getInfo(1L).getRoles()).containsExactly("ADMIN");
    }

    @Test
    void userAuthenticatedLetsInOnlyTheTokenCachedForTheUserUntilLogout() throws Exception {
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        mvc.perform(get("/019/authenticated").cookie(admin)).andExpect(status().isOk());
        mvc.perform(get("/019/authenticated")).andExpect(status().isUnauthorized());
        // admin[0] is the uid cookie and admin[1] the token. Each one alone, or with the wrong
        // partner, is refused.
        mvc.perform(get("/019/authenticated").cookie(admin[1])).andExpect(status().isUnauthorized());
        mvc.perform(get("/019/authenticated").cookie(admin[0], new Cookie("oms_at", "forged")))
                .andExpect(status().isUnauthorized());
        // The admin's real token under uid 2 fails, because the token is compared with what is
        // cached for that uid.
        mvc.perform(get("/019/authenticated").cookie(new Cookie("oms_uid", "2"), admin[1]))
                .andExpect(status().isUnauthorized());
        // A uid cookie holding the text "null" is answered with 401.
        mvc.perform(get("/019/authenticated").cookie(new Cookie("oms_uid", "null"), admin[1]))
                .andExpect(status().isUnauthorized());
        // The logout's own response is not checked, only its effect on the next call.
        mvc.perform(post("/019/logout").cookie(admin));
        mvc.perform(get("/019/authenticated").cookie(admin)).andExpect(status().isUnauthorized());
    }

    @Test
    void roleAndPermissionGuardsReadTheCachedUser() throws Exception {
        createUser("agent", "pw", "AGENT");
        // The agent lacks ADMIN and is refused with 401.
        mvc.perform(get("/019/admin").cookie(login("agent", "pw"))).andExpect(status().isUnauthorized());
        mvc.perform(get("/019/admin").cookie(login(ADMIN, ADMIN_PASSWORD))).andExpect(status().isOk());
    }
}
