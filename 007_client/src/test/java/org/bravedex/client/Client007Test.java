/*
 * Calls OmsClientService directly against the OMS backend prepared by ClientTest. It checks that
 * login caches the session only on success, that wrong client credentials make login, add and
 * register fail alike, that logout drops the cache, that users are added, registered, updated and
 * deleted by username, and that roles are listed. Each call returns a response whose "code" is 0
 * on success or an HTTP-like status such as 401, 404, 409 or 400, with a "message" for failures.
 * The tests read these by property name, through the sessions cache, and through one MockMvc
 * logout endpoint.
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

@Import(Client007Test.Endpoints.class)
class Client007Test extends ClientTest {

    @RestController
    static class Endpoints {
        @Autowired
        OmsClientService omsClientService;

        /**
         * Returns the service's response so the test can read its message from the JSON body.
         */
        @PostMapping("/007/logout")
        public BaseResponseDTO logout() {
            return omsClientService.logoutUser();
        }
    }

    @Autowired
    OmsClientService service;

    @Autowired
    ClientUserDetailsRedisRepository sessions;

    /**
     * Returns Object because callers only extract properties by name, such as code, userId and
     * accessToken.
     */
    Object omsLogin(String username, String password) throws Exception {
        return service.loginUsingPassword(dto(LoginRequestDto.class, Map.of("username", username, "password", password)));
    }

    @Test
    void loginCachesTheSessionAndARefusedLoginCachesNothing() throws Exception {
        // A refused login answers 401 and leaves user 1 uncached.
        assertThat(omsLogin(ADMIN, "wrong")).extracting("code", "message").containsExactly(401, "Wrong username or password");
        assertThat(sessions.getInfo(1L)).isNull();
        // containsExactly's arguments are evaluated after omsLogin has run, so getInfo(1L) sees
        // the session the successful login just cached.
        assertThat(omsLogin(ADMIN, ADMIN_PASSWORD)).extracting("code", "userId", "accessToken")
                .containsExactly(0, 1L, sessions.getInfo(1L).getToken());
    }

    @Test
    void loginAddAndRegisterSendTheClientCredentials() throws Exception {
        // Re-registers the service URL with a wrong final credential. Every later call that needs
        // client credentials is then refused the same way.
        service.registerWebServiceUrl(omsUrl, CLIENT, ADMIN, "wrong");
        assertThat(List.of(omsLogin(ADMIN, ADMIN_PASSWORD),
                service.addUser(dto(CreateUserRequestDto.class, Map.of("username", "kim"))),
                service.registerUser(dto(RegisterUserRequestDto.class, Map.of("username", ADMIN, "password", "pw")))))
                .extracting("code", "message").containsOnly(tuple(401, "Client credentials refused"));
        // The refused login cached nothing.
        assertThat(sessions.getInfo(1L)).isNull();
    }

    @Test
    void logoutDropsTheCachedSession() throws Exception {
        mvc.perform(post("/007/logout").cookie(login(ADMIN, ADMIN_PASSWORD)))
                .andExpect(jsonPath("$.message").value("User logged out successfully"));
        assertThat(sessions.getInfo(1L)).isNull();
    }

    @Test
    void addedUserRegistersToLogInAndUsersAreListed() throws Exception {
        CreateUserRequestDto user = dto(CreateUserRequestDto.class, Map.of("username", "kim"));
        // Adding the same username again answers 409.
        assertThat(List.of(service.addUser(user), service.addUser(user))).extracting("code").containsExactly(0, 409);
        assertThat(service.registerUser(dto(RegisterUserRequestDto.class, Map.of("username", "kim", "password", "pw")))
                .getCode()).isZero();
        // The new user gets id 2, after the admin's id 1.
        assertThat(omsLogin("kim", "pw")).extracting("code", "userId").containsExactly(0, 2L);
        assertThat(service.listUsers(true).getCode()).isZero();
    }

    @Test
    void userIsUpdatedAndDeletedByUsername() throws Exception {
        // createUser returns the new user's id, which keys the cached details.
        Long id = createUser("kim", "pw", "AGENT");
        assertThat(service.updateUser(dto(UpdateUserRequestDto.class, Map.of("username", "kim", "lastName", "Builder")))
                .getCode()).isZero();
        assertThat(service.updateUser(dto(UpdateUserRequestDto.class, Map.of("username", "bob"))))
                .extracting("code", "message").containsExactly(404, "No such user");
        // Logging in again refreshes the cached details, so the updated last name becomes visible
        // in the cache.
        omsLogin("kim", "pw");
        assertThat(sessions.getInfo(id).getLastName()).isEqualTo("Builder");
        // The first delete succeeds and the second answers 404. After that the user's old password
        // is refused.
        assertThat(List.of(service.deleteUser("kim"), service.deleteUser("kim"))).extracting("code").containsExactly(0, 404);
        assertThat(omsLogin("kim", "pw")).extracting("code").isEqualTo(401);
    }

    @Test
    void rolesAreListedAndARoleUpdateWithoutIdIsRefused() throws Exception {
        assertThat(service.listRoles().getCode()).isZero();
        // A role update without an id answers 400 even though permissionIds is given.
        assertThat(service.updateRole(dto(UpdateRoleRequestDto.class, Map.of("permissionIds", List.of(1)))))
                .extracting("code", "message").containsExactly(400, "Role id is required");
    }
}
