/*
 * Tests the 016 module's auth aspects end to end through MockMvc. They cover PostAuthenticate
 * turning a login response into oms_uid and oms_at cookies, the HasRole and HasPermission guards,
 * UserAuthenticated with its auth types, the session read from cookies, and logout. A test
 * CryptoValidationService makes the SHA checks predictable. The last two tests drive
 * OmsClientService's user, role and permission calls directly.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;
import java.util.*;
import javax.servlet.http.Cookie;
import org.bravedex.client.aspect.annotation.*;
import org.bravedex.client.dto.enums.*;
import org.bravedex.client.dto.request.*;
import org.bravedex.client.dto.response.*;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.service.*;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.*;
import org.springframework.web.bind.annotation.*;

@Import({Client016Test.Endpoints.class, Client016Test.Caller.class})
class Client016Test extends ClientTest {

    @TestConfiguration
    static class Caller {
        @Bean
        CryptoValidationService cryptoValidationService() {
            // Accepts a SHA token only when it equals "sha-" followed by the source. Source "svc"
            // therefore passes with "sha-svc" and fails with "sha-other".
            return (source, token) -> ("sha-" + source).equals(token);
        }
    }

    @RestController
    static class Endpoints {
        @Autowired
        OmsClientService omsClientService;
        @Autowired
        OmsSessionService omsSessionService;

        @GetMapping("/016/role")
        @HasRole(roles = UserRole.ADMIN)
        public String role() {
            return "role";
        }

        @GetMapping("/016/permission")
        @HasPermission(permissions = UserPermission.TEST_PERMISSION)
        public String permission() {
            return "permission";
        }

        /**
         * Bare annotation. The tests below expect it to take an OMS session but refuse a matching
         * SHA token.
         */
        @GetMapping("/016/oms")
        @UserAuthenticated
        public String oms() {
            return "oms";
        }

        /**
         * Lists both types, so either an OMS session or a matching SHA token is enough.
         */
        @GetMapping("/016/any")
        @UserAuthenticated(authType = {UserAuthType.SHA_AUTH, UserAuthType.OMS_SESSION})
        public String any() {
            return "any";
        }

        @PostMapping("/016/login")
        @PostAuthenticate(maxAuthDuration = 60)
        public AuthResponseDto login(@RequestBody LoginRequestDto request) throws TransportException {
            return omsClientService.loginUsingPassword(request);
        }

        @GetMapping("/016/session")
        public OmsSession session() {
            return omsSessionService.getSession();
        }

        @PostMapping("/016/logout")
        public BaseResponseDTO logout() {
            return omsClientService.logoutUser();
        }
    }

    @Autowired
    OmsClientService service;

    @Autowired
    ClientUserDetailsRedisRepository sessions;

    @Test
    void loginSetsHttpOnlyCookiesSecureAsTheRequestAndARefusalNone() throws Exception {
        // A wrong password still answers in the body with code 401 and a message. It sets no uid
        // cookie and caches nothing for user 1.
        mvc.perform(post("/016/login").contentType(APPLICATION_JSON).content("{\"username\":\"admin\",\"password\":\"no\"}"))
                .andExpect(cookie().doesNotExist("oms_uid")).andExpect(jsonPath("$.code").value(401))
                .andExpect(jsonPath("$.message").value("Wrong username or password"));
        assertThat(sessions.getInfo(1L)).isNull();
        // Marking the request secure is what makes the oms_at cookie secure. The cookie is also
        // HttpOnly and carries the 60-second max age from the annotation.
        mvc.perform(post("/016/login").secure(true).contentType(APPLICATION_JSON)
                        .content("{\"username\":\"admin\",\"password\":\"secret\"}"))
                .andExpect(cookie().value("oms_uid", "1")).andExpect(cookie().maxAge("oms_at", 60))
                .andExpect(cookie().httpOnly("oms_at", true)).andExpect(cookie().secure("oms_at", true));
        // The successful login caches the user's role names under user id 1.
        assertThat(sessions.getInfo(1L).getRoles()).containsExactly("ADMIN");
    }

    @Test
    void roleAndPermissionGuardsLetInOnlyASessionWithTheRoleOrPermission() throws Exception {
        createUser("agent", "pw", "AGENT");
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        Cookie[] agent = login("agent", "pw");
        for (String path : new String[] {"/016/role", "/016/permission"}) {
            // Lacking the role or permission gives 401 here, not the 403 the include-style guard
            // gives.
            mvc.perform(get(path).cookie(agent)).andExpect(status().isUnauthorized());
            // The right uid cookie paired with a wrong token is refused, so the token is checked
            // and not just the uid.
            mvc.perform(get(path).cookie(admin[0], new Cookie("oms_at", "forged"))).andExpect(status().isUnauthorized());
            mvc.perform(get(path).cookie(admin)).andExpect(status().isOk());
        }
    }

    @Test
    void userAuthenticatedTriesEachAuthTypeItNames() throws Exception {
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        mvc.perform(get("/016/oms").cookie(admin)).andExpect(status().isOk());
        // Valid SHA headers are still refused on the bare annotation.
        mvc.perform(get("/016/oms").header("sha_source", "svc").header("sha_auth_token", "sha-svc"))
                .andExpect(status().isUnauthorized());
        mvc.perform(get("/016/any").cookie(admin)).andExpect(status().isOk());
        mvc.perform(get("/016/any").header("sha_source", "svc").header("sha_auth_token", "sha-svc"))
                .andExpect(status().isOk());
        mvc.perform(get("/016/any").header("sha_source", "svc").header("sha_auth_token", "sha-other"))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void sessionIsReadFromTheCookiesAndLogoutInvalidatesIt() throws Exception {
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        mvc.perform(get("/016/session").cookie(admin))
                .andExpect(jsonPath("$.id").value(1)).andExpect(jsonPath("$.sessionDetails.username").value("admin"));
        // Logout answers with a message in the body. The same cookies then get 401 and a body
        // without a session id.
        mvc.perform(post("/016/logout").cookie(admin)).andExpect(jsonPath("$.message").value("User logged out successfully"));
        mvc.perform(get("/016/session").cookie(admin))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.id").doesNotExist());
    }

    @Test
    void usersAreAddedRegisteredListedUpdatedAndDeletedThroughOms() throws Exception {
        // dto is a ClientTest helper taking the DTO class and its field values. The user is added
        // with the AGENT role and no password.
        service.addUser(dto(CreateUserRequestDto.class, Map.of("username", "kim", "roles", Set.of("AGENT"))));
        assertThat(service.listUsers(null, true).getUsers()).extracting("username").containsExactly("kim");
        // Registering sets a password for the added username. Afterwards the user shows up with id
        // 2 under the AGENT filter.
        service.registerUser(dto(RegisterUserRequestDto.class, Map.of("username", "kim", "password", "pw")));
        assertThat(service.listUsers("AGENT", false).getUsers()).extracting("id").containsExactly(2L);
        service.updateUser(2L, dto(UpdateUserRequestDto.class, Map.of("lastName", "Lee")));
        assertThat(service.getUserDetails(2L).getLastName()).isEqualTo("Lee");
        // After the delete only the admin, id 1, remains in the list.
        service.deleteUser(2L);
        assertThat(service.listUsers(null, null).getUsers()).extracting("id").containsExactly(1L);
    }

    @Test
    void aRoleGivenAPermissionThroughOmsPassesThePermissionGuard() throws Exception {
        createUser("agent", "pw", "AGENT");
        // Roles and permissions are listed as id-to-name maps, and these ids feed updateRole
        // below.
        assertThat(service.listRoles().getRoles()).containsEntry(2L, "AGENT");
        assertThat(service.listPermissions().getPermissions()).containsEntry(1L, "TEST_PERMISSION");
        // Gives role 2 permission 1. The agent logs in only after this and then passes the
        // permission guard.
        service.updateRole(2L, dto(UpdateRoleRequestDto.class, Map.of("permissionIds", List.of(1))));
        mvc.perform(get("/016/permission").cookie(login("agent", "pw"))).andExpect(status().isOk());
    }
}
