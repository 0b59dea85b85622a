/*
 * Checks OmsClientService's login, logout, user and role calls by the codes and messages they
 * return and by what ends up in ClientUserDetailsRedisRepository. In that repository a session is
 * stored under the user id. Requests are built from maps with the dto helper. Failures come back
 * as response objects with codes such as 401, 404 and 409, not as exceptions.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.vyom.athena.base.dto.BaseResponseDTO;
import java.util.*;
import org.bravedex.client.dto.request.*;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.service.OmsClientService;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.*;

@Import(Client013Test.Endpoints.class)
class Client013Test extends ClientTest {

    @RestController
    static class Endpoints {
        @Autowired
        OmsClientService omsClientService;

        @PostMapping("/013/logout")
        public BaseResponseDTO logout() {
            return omsClientService.logoutUser();
        }
    }

    @Autowired
    OmsClientService service;

    @Autowired
    ClientUserDetailsRedisRepository sessions;

    /**
     * Logs in as the admin through the service with the given password.
     */
    Object omsLogin(String password) throws Exception {
        return service.loginUsingPassword(dto(LoginRequestDto.class, Map.of("username", ADMIN, "password", password)));
    }

    @Test
    void loginCachesTheSessionAndARefusedLoginCachesNothing() throws Exception {
        // A refused login returns 401 with this message and caches nothing for user 1.
        assertThat(omsLogin("wrong")).extracting("code", "message").containsExactly(401, "Wrong username or password");
        assertThat(sessions.getInfo(1L)).isNull();
        // The receiver chain runs first, so the cache is read only after the successful login. The
        // returned access token must equal the cached token.
        assertThat(omsLogin(ADMIN_PASSWORD)).extracting("code", "userId", "accessToken")
                .containsExactly(0, 1L, sessions.getInfo(1L).getToken());
    }

    @Test
    void loginAddAndRegisterSendTheClientCredentials() throws Exception {
        // The service is re-registered with a wrong client password. The login, add and register
        // calls all then return 401 with the credentials message.
        service.registerWebServiceUrl(omsUrl, CLIENT, ADMIN, "wrong");
        assertThat(List.of(omsLogin(ADMIN_PASSWORD),
                service.addUser(dto(CreateUserRequestDto.class, Map.of("username", "kim"))),
                service.registerUser(dto(RegisterUserRequestDto.class, Map.of("username", ADMIN, "password", "pw")))))
                .extracting("code", "message").containsOnly(tuple(401, "Client credentials refused"));
        // Because the login was refused, no session was cached.
        assertThat(sessions.getInfo(1L)).isNull();
    }

    @Test
    void logoutDropsTheCachedSession() throws Exception {
        // Logout goes through the controller with the login cookies, and it removes user 1's
        // cached session.
        mvc.perform(post("/013/logout").cookie(login(ADMIN, ADMIN_PASSWORD)))
                .andExpect(jsonPath("$.message").value("User logged out successfully"));
        assertThat(sessions.getInfo(1L)).isNull();
    }

    @Test
    void addedUserIsListedAndRegistersToLogIn() throws Exception {
        CreateUserRequestDto user = dto(CreateUserRequestDto.class, Map.of("username", "kim", "roles", List.of("AGENT")));
        // Adding the same username twice gives 0 and then 409.
        assertThat(List.of(service.addUser(user), service.addUser(user))).extracting("code").containsExactly(0, 409);
        // The list holds the admin and the added user, each with its role set.
        assertThat(service.listUsers().getUsers()).extracting("username", "roles")
                .containsExactly(tuple(ADMIN, Set.of("ADMIN")), tuple("kim", Set.of("AGENT")));
        assertThat(service.registerUser(dto(RegisterUserRequestDto.class, Map.of("username", "kim", "password", "pw")))
                .getCode()).isZero();
        // After registration the added user can log in, and the user-id cookie is "2".
        assertThat(login("kim", "pw")[0].getValue()).isEqualTo("2");
    }

    @Test
    void userIsUpdatedAndDeletedById() throws Exception {
        Long id = createUser("kim", "pw", "AGENT");
        UpdateUserRequestDto update = dto(UpdateUserRequestDto.class, Map.of("lastName", "Builder"));
        // Updating user 9, which does not exist, returns 404.
        assertThat(List.of(service.updateUser(id, update), service.updateUser(9L, update))).extracting("code")
                .containsExactly(0, 404);
        // The admin's last name stays null. Only the updated user has one.
        assertThat(service.listUsers().getUsers()).extracting("lastName").containsExactly(null, "Builder");
        // A second delete of the same id returns 404.
        assertThat(List.of(service.deleteUser(id), service.deleteUser(id))).extracting("code").containsExactly(0, 404);
        assertThat(service.listUsers().getUsers()).extracting("username").containsExactly(ADMIN);
    }

    @Test
    void rolesAreListedAndARoleGetsPermissions() throws Exception {
        assertThat(service.listRoles().getRoles()).containsEntry(1L, "ADMIN").containsEntry(2L, "AGENT").hasSize(5);
        // This grants permission 1 to the AGENT role, id 2. Role 9 does not exist and returns 404.
        UpdateRoleRequestDto permissions = dto(UpdateRoleRequestDto.class, Map.of("permissionIds", List.of(1)));
        assertThat(List.of(service.updateRole(2L, permissions), service.updateRole(9L, permissions))).extracting("code")
                .containsExactly(0, 404);
        createUser("kim", "pw", "AGENT");
        // Entry 1 is the user just created, after the admin. It holds the permission through its
        // AGENT role.
        assertThat(service.listUsers().getUsers().get(1).getPermissions()).containsExactly("TEST_PERMISSION");
    }
}
