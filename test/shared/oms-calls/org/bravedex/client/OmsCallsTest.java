/*
 * Drives the module's OmsClientService against the OMS server that ClientTest starts before each
 * test. It covers login and the session cached in ClientUserDetailsRedisRepository, logout through
 * a small controller, adding, listing, updating and deleting users, and password reset. It also
 * covers listing roles, permissions and zones. Results are checked by their code field: 0 for
 * success, 401, 404 or 409 for refusals. OMS and Redis are fresh for each test, so the admin has
 * id 1 and the first added user gets id 2.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.vyom.athena.base.dto.BaseResponseDTO;
import java.util.*;
import org.bravedex.client.dto.request.*;
import org.bravedex.client.dto.response.*;
import org.bravedex.client.redis.repo.*;
import org.bravedex.client.service.*;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.*;

/**
 * The OMS calls that 002, 005 and 028 have in the same form, each run against that module's OmsClientServiceImpl.
 */
@Import(OmsCallsTest.Logout.class)
abstract class OmsCallsTest extends ClientTest {

    /**
     * logoutUser takes no arguments, so it is called through this endpoint to give it a request
     * that carries the login cookies.
     */
    @RestController
    static class Logout {
        @Autowired
        OmsClientService omsClientService;

        @PostMapping("/oms-calls/logout")
        public BaseResponseDTO logout() {
            return omsClientService.logoutUser();
        }
    }

    @Autowired
    OmsClientService service;

    @Autowired
    ClientUserDetailsRedisRepository sessions;

    /**
     * Returns Object so callers can check the answer's fields by name with extracting.
     */
    Object omsLogin(String password) throws Exception {
        return service.loginUsingPassword(dto(LoginRequestDto.class, Map.of("username", ADMIN, "password", password)));
    }

    @Test
    void loginCachesTheSessionAndARefusedLoginCachesNothing() throws Exception {
        assertThat(omsLogin("wrong")).extracting("code", "message").containsExactly(401, "Wrong username or password");
        // Registers the client again with a wrong admin password, so OMS refuses the client even
        // when the user's password is right.
        service.registerWebServiceUrl(omsUrl, CLIENT, ADMIN, "wrong");
        assertThat(omsLogin(ADMIN_PASSWORD)).extracting("code", "message").containsExactly(401, "Client credentials refused");
        // Neither refused login leaves a session under user id 1.
        assertThat(sessions.getInfo(1L)).isNull();
        service.registerWebServiceUrl(omsUrl, CLIENT, ADMIN, ADMIN_PASSWORD);
        // The returned access token must equal the token cached for user 1.
        assertThat(omsLogin(ADMIN_PASSWORD)).extracting("code", "userId", "accessToken")
                .containsExactly(0, 1L, sessions.getInfo(1L).getToken());
    }

    @Test
    void logoutDropsTheCachedSession() throws Exception {
        mvc.perform(post("/oms-calls/logout").cookie(login(ADMIN, ADMIN_PASSWORD)))
                .andExpect(jsonPath("$.message").value("User logged out successfully"));
        // The session cached at login is gone after logout.
        assertThat(sessions.getInfo(1L)).isNull();
    }

    @Test
    void addedUserIsListedByRoleZoneAndInvitationAndRegisters() throws Exception {
        CreateUserRequestDto user = dto(CreateUserRequestDto.class,
                Map.of("username", "kim", "roles", Set.of("AGENT"), "zones", Set.of("NORTH")));
        // A second add with the same username is refused with 409.
        assertThat(List.of(service.addUser(user), service.addUser(user))).extracting("code").containsExactly(0, 409);
        // The five lists flatten to these usernames: role AGENT, flag true, roles KYC_AGENT or
        // AGENT, and flag true each give kim; zone SOUTH gives only the admin.
        assertThat(List.of(service.listUsers("AGENT", null), service.listUsers(null, true),
                service.listUsersRoleZoneSpecific(List.of("KYC_AGENT", "AGENT"), null, null),
                service.listUsersRoleZoneSpecific(null, null, true),
                service.listUsersRoleZoneSpecific(null, List.of("SOUTH"), null)))
                .flatExtracting(UserListDto::getUsers).extracting("username").containsExactly("kim", "kim", "kim", "kim", ADMIN);
        assertThat(service.registerUser(dto(RegisterUserRequestDto.class, Map.of("username", "kim", "password", "pw")))
                .getCode()).isZero();
        // The oms_uid cookie holds kim's id, 2, proving that registration set the password.
        assertThat(login("kim", "pw")[0].getValue()).isEqualTo("2");
    }

    @Test
    void forgottenPasswordIsResetWithTheMailedToken() throws Exception {
        createUser("kim", "pw", "AGENT");
        assertThat(service.forgotPassword(dto(ForgotPasswordRequestDto.class, Map.of("username", "kim"))).getCode()).isZero();
        // A guessed token gives 401; the token OMS mailed gives 0.
        assertThat(List.of(service.resetPassword(dto(ResetPasswordRequestDto.class,
                        Map.of("username", "kim", "token", "guess", "password", "new"))),
                service.resetPassword(dto(ResetPasswordRequestDto.class,
                        Map.of("username", "kim", "token", oms.mailedResetToken("kim"), "password", "new")))))
                .extracting("code").containsExactly(401, 0);
        assertThat(login("kim", "new")[0].getValue()).isEqualTo("2");
    }

    @Test
    void userDetailsAreUpdatedAndDeletedById() throws Exception {
        Long id = createUser("kim", "pw", "AGENT");
        UpdateUserRequestDto update = dto(UpdateUserRequestDto.class, Map.of("lastName", "Builder"));
        // Id 9 does not exist, so its update gives 404.
        assertThat(List.of(service.updateUser(id, update), service.updateUser(9L, update))).extracting("code")
                .containsExactly(0, 404);
        assertThat(service.getUserDetails(id)).extracting("username", "lastName").containsExactly("kim", "Builder");
        // Deleting the same id twice gives 0, then 404.
        assertThat(List.of(service.deleteUser(id), service.deleteUser(id))).extracting("code").containsExactly(0, 404);
        // The details of a deleted user come back as a DTO with a null id, not as null.
        assertThat(service.getUserDetails(id).getId()).isNull();
    }

    @Test
    void rolesPermissionsAndZonesAreListedAndARoleGetsPermissions() throws Exception {
        // Five roles are listed, with AGENT under id 2.
        assertThat(service.listRoles().getRoles()).containsEntry(2L, "AGENT").hasSize(5);
        assertThat(service.listPermissions().getPermissions()).containsExactly(entry(1L, "TEST_PERMISSION"));
        assertThat(service.listZones().getZones()).containsExactly("NORTH", "SOUTH", "EAST", "WEST");
        UpdateRoleRequestDto permissions = dto(UpdateRoleRequestDto.class, Map.of("permissionIds", List.of(1)));
        assertThat(List.of(service.updateRole(2L, permissions), service.updateRole(9L, permissions))).extracting("code")
                .containsExactly(0, 404);
        // A new AGENT user carries the permission just given to role 2.
        assertThat(service.getUserDetails(createUser("kim", "pw", "AGENT")).getPermissions()).containsExactly("TEST_PERMISSION");
    }
}
