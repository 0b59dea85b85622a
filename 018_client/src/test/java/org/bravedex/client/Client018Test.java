/*
 * Tests the 018 module's auth aspects through MockMvc, with a login endpoint that returns a small
 * record instead of AuthResponseDto. Because of that, PostAuthenticate has to be told which
 * accessors supply the uid and the token. Further tests cover HasRole and HasPermission, and
 * UserAuthenticated accepting an OMS session or a SHA token. They also cover session and logout,
 * writes queued between multi and exec, and adding and registering a user through
 * OmsClientService.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;

import javax.servlet.http.Cookie;

import org.bravedex.client.aspect.annotation.HasPermission;
import org.bravedex.client.aspect.annotation.HasRole;
import org.bravedex.client.aspect.annotation.PostAuthenticate;
import org.bravedex.client.aspect.annotation.UserAuthenticated;
import org.bravedex.client.dto.enums.UserPermission;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.OmsSession;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.service.CryptoValidationService;
import org.bravedex.client.service.OmsClientService;
import org.bravedex.client.service.OmsSessionService;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Import({Client018Test.Endpoints.class, Client018Test.Caller.class})
class Client018Test extends ClientTest {

    @TestConfiguration
    static class Caller {
        @Bean
        CryptoValidationService cryptoValidationService() {
            // The expected token is "sha-" plus the source, so source "svc" needs "sha-svc".
            return (source, token) -> ("sha-" + source).equals(token);
        }
    }

    // Its accessors uid() and token() are the methods named in PostAuthenticate below.
    public record Login(Long uid, String token) {
    }

    @RestController
    static class Endpoints {
        @Autowired
        OmsClientService omsClientService;
        @Autowired
        OmsSessionService omsSessionService;

        @GetMapping("/018/role")
        @HasRole(roles = UserRole.ADMIN)
        public String role() {
            return "role";
        }

        @GetMapping("/018/permission")
        @HasPermission(permissions = UserPermission.TEST_PERMISSION)
        public String permission() {
            return "permission";
        }

        @GetMapping("/018/authenticated")
        @UserAuthenticated
        public String authenticated() {
            return "authenticated";
        }

        @PostMapping("/018/login")
        @PostAuthenticate(uidMethod = "uid", atMethod = "token", maxAuthDuration = 60)
        public Login login(@RequestBody LoginRequestDto request) throws TransportException {
            AuthResponseDto auth = omsClientService.loginUsingPassword(request);
            // Copies only the id and token out of the service's answer. The refusal test below
            // expects no uid in the JSON and reads the code and message from the service directly.
            return new Login(auth.getUserId(), auth.getAccessToken());
        }

        @GetMapping("/018/session")
        public OmsSession session() {
            return omsSessionService.getSession();
        }

        @PostMapping("/018/logout")
        public BaseResponseDTO logout() {
            return omsClientService.logoutUser();
        }
    }

    @Autowired
    OmsClientService omsClientService;

    @Autowired
    ClientUserDetailsRedisRepository clientUserDetailsRedisRepository;

    @Test
    void loginSetsCookiesFromTheNamedMethodsAndCachesTheUser() throws Exception {
        // A plain, non-secure request yields a non-secure oms_at cookie that is still HttpOnly.
        mvc.perform(post("/018/login").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"admin\",\"password\":\"secret\"}"))
                .andExpect(cookie().value("oms_uid", "1")).andExpect(cookie().maxAge("oms_at", 60))
                .andExpect(cookie().httpOnly("oms_at", true)).andExpect(cookie().secure("oms_at", false));
        assertThat(clientUserDetailsRedisRepository.getInfo(1L).getRoles()).containsExactly("ADMIN");
    }

    @Test
    void refusedLoginSetsNoCookieAndCachesNothing() throws Exception {
        // A wrong password sets no uid cookie and puts no uid in the body.
        mvc.perform(post("/018/login").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"admin\",\"password\":\"wrong\"}"))
                .andExpect(cookie().doesNotExist("oms_uid")).andExpect(jsonPath("$.uid").doesNotExist());
        LoginRequestDto request = new LoginRequestDto();
        request.setUsername("admin");
        request.setPassword("wrong");
        // Calling the service directly shows the 401 code and message that the endpoint's record
        // leaves out.
        AuthResponseDto refused = omsClientService.loginUsingPassword(request);
        assertThat(refused.getCode()).isEqualTo(401);
        assertThat(refused.getMessage()).isEqualTo("Wrong username or password");
        assertThat(clientUserDetailsRedisRepository.getInfo(1L)).isNull();
    }

    @Test
    void roleAndPermissionGuardsLetInOnlyASessionWithTheRoleOrPermission() throws Exception {
        createUser("agent", "pw", "AGENT");
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        Cookie[] agent = login("agent", "pw");
        for (String path : new String[] {"/018/role", "/018/permission"}) {
            // No cookies, the agent's session, and uid 1 with a wrong token all get 401. Only the
            // admin's real cookies pass.
            mvc.perform(get(path)).andExpect(status().isUnauthorized());
            mvc.perform(get(path).cookie(agent)).andExpect(status().isUnauthorized());
            mvc.perform(get(path).cookie(new Cookie("oms_uid", "1"), new Cookie("oms_at", "forged")))
                    .andExpect(status().isUnauthorized());
            mvc.perform(get(path).cookie(admin)).andExpect(status().isOk());
        }
    }

    @Test
    void userAuthenticatedTakesAnOmsSessionOrAShaTokenTheCallerTrusts() throws Exception {
        mvc.perform(get("/018/authenticated")).andExpect(status().isUnauthorized());
        mvc.perform(get("/018/authenticated").cookie(login(ADMIN, ADMIN_PASSWORD))).andExpect(status().isOk());
        // Here the bare annotation accepts a matching SHA token as well as a session.
        mvc.perform(get("/018/authenticated").header("sha_source", "svc").header("sha_auth_token", "sha-svc"))
                .andExpect(content().string("authenticated"));
        mvc.perform(get("/018/authenticated").header("sha_source", "svc").header("sha_auth_token", "sha-other"))
                .andExpect(status().isUnauthorized());
        // A token sent without the sha_source header is refused.
        mvc.perform(get("/018/authenticated").header("sha_auth_token", "sha-svc"))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void sessionIsReadFromTheCookiesAndLogoutInvalidatesIt() throws Exception {
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        mvc.perform(get("/018/session").cookie(admin))
                .andExpect(jsonPath("$.id").value(1)).andExpect(jsonPath("$.sessionDetails.username").value("admin"));
        mvc.perform(post("/018/logout").cookie(admin)).andExpect(jsonPath("$.message").value("User logged out successfully"));
        // Logout removes the cached user details as well as ending the session.
        assertThat(clientUserDetailsRedisRepository.getInfo(1L)).isNull();
        mvc.perform(get("/018/session").cookie(admin))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.id").doesNotExist());
    }

    @Test
    void repositoryCommandsBetweenMultiAndExecRunAsOneTransaction() {
        UserDetailsDto user = new UserDetailsDto();
        user.setUsername("kim");
        // Starts a Redis transaction on the repository through reflection. Writes after it are
        // queued until exec.
        ReflectionTestUtils.invokeMethod(clientUserDetailsRedisRepository, "multi");
        clientUserDetailsRedisRepository.setInfo(2L, user);
        // The read inside the transaction returns null because the queued write has not run yet.
        assertThat(clientUserDetailsRedisRepository.getInfo(2L)).isNull();
        ReflectionTestUtils.invokeMethod(clientUserDetailsRedisRepository, "exec");
        // After exec the queued write is visible.
        assertThat(clientUserDetailsRedisRepository.getInfo(2L).getUsername()).isEqualTo("kim");
    }

    @Test
    void addedUserRegistersThroughOmsAndLogsIn() throws Exception {
        CreateUserRequestDto user = new CreateUserRequestDto();
        user.setUsername("kim");
        assertThat(omsClientService.addUser(user).getCode()).isZero();
        // Adding the same username again answers with code 409.
        assertThat(omsClientService.addUser(user).getCode()).isEqualTo(409);
        RegisterUserRequestDto registration = new RegisterUserRequestDto();
        registration.setUsername("kim");
        registration.setPassword("pw");
        assertThat(omsClientService.registerUser(registration).getCode()).isZero();
        // The uid cookie, first in login's array, carries the new user's id 2.
        assertThat(login("kim", "pw")[0].getValue()).isEqualTo("2");
    }
}
