/*
 * Exercises OmsClientService's dynamic-role, login, user and role calls, and the role guard that
 * reads cached dynamic roles. The nested controller exposes logoutUser at POST /008/logout, so
 * logout runs inside a MockMvc request that carries the caller's cookies. Each test builds its own
 * records through the service and reads them back by id. The tests rely on ids counting from 1:
 * the admin is user 1, so the first user a test creates is user 2. The dynamic-role tests connect
 * OMS to the guard by copying the fetched roles into the repository the guard consults.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.bravedex.client.dto.enums.UserRole.AGENT;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.vyom.athena.base.dto.BaseResponseDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.bravedex.client.dto.request.BatchUpdateDynamicRole;
import org.bravedex.client.dto.request.CreateUpdateDynamicRole;
import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.ForgotPasswordRequestDto;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.request.ResetPasswordRequestDto;
import org.bravedex.client.dto.request.UpdateDynamicRole;
import org.bravedex.client.dto.request.UpdateRoleRequestDto;
import org.bravedex.client.dto.request.UpdateUserRequestDto;
import org.bravedex.client.dto.response.DynamicRoleDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.service.OmsClientService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Importing the nested controller adds its endpoint to this test's application context.
 */
@Import(Client008Test.Endpoints.class)
class Client008Test extends ApiPathRoleGuardTest {

    @RestController
    @RequestMapping("/008")
    static class Endpoints {
        @Autowired
        OmsClientService omsClientService;

        /**
         * logoutUser takes no arguments. After the test calls it with the admin's cookies, those
         * same cookies are refused at /guard/fixed.
         */
        @PostMapping("/logout")
        public BaseResponseDTO logout() {
            return omsClientService.logoutUser();
        }
    }

    @Autowired
    OmsClientService omsClientService;
    @Autowired
    ClientUserDetailsRedisRepository clientUserDetailsRedisRepository;

    @Test
    void dynamicRolesFromOmsAreCachedWithResetAllKeyAndDroppedWithDeleteAllKey() throws Exception {
        // The agent cookie is taken before any dynamic role exists, and it is reused for both
        // guarded requests.
        Cookie[] agent = agent();
        CreateUpdateDynamicRole role = new CreateUpdateDynamicRole();
        role.setApiPath(PATH);
        role.setIncludeRoles(List.of(AGENT));
        // A code of 0 means success throughout these tests. Failures come back as codes such as
        // 401 or 404, not as exceptions.
        assertThat(omsClientService.createDynamicRole(role).getCode()).isZero();
        // Each OMS dynamic role becomes a map entry keyed by its API path, with its included roles
        // as a set and null as the second argument to roles. Collectors.toMap would throw on two
        // roles with the same path, but only one role exists here.
        repository.resetAllKey(omsClientService.fetchAllDynamicRole().getDynamicRoles().stream().collect(Collectors
                .toMap(DynamicRoleDto::getApiPath, d -> roles(Set.copyOf(d.getIncludeRoles()), null))));
        // The agent is let in, and the controller echoes the path id, 7, only because the cached
        // role includes AGENT.
        mvc.perform(get("/guard/things/7").cookie(agent)).andExpect(content().string("7"));
        // resetAllKey stores each entry under the path with an "oms:user:" prefix, not under the
        // bare path.
        assertThat(repository.getAllKeys()).contains("oms:user:" + PATH);
        // After the key is deleted, the same agent request is forbidden. This shows the guard
        // looks up the cache on each request.
        repository.deleteAllKey(Set.of(PATH));
        mvc.perform(get("/guard/things/7").cookie(agent)).andExpect(status().isForbidden());
    }

    @Test
    void dynamicRolesAreUpdatedOneByOneOrInABatchFetchedAndRestoredThroughOms() throws Exception {
        // With no roles set, this role is record 1 once it is created.
        CreateUpdateDynamicRole role = new CreateUpdateDynamicRole();
        role.setApiPath(PATH);
        omsClientService.createDynamicRole(role);
        // The same request object is reused for the update, now carrying an excluded AGENT role.
        role.setExcludeRoles(List.of(AGENT));
        assertThat(omsClientService.updateDynamicRole(1L, role).getCode()).isZero();
        // Only one dynamic role exists, so id 2 is unknown and the call returns 404 instead of
        // throwing.
        assertThat(omsClientService.updateDynamicRole(2L, role).getCode()).isEqualTo(404);
        assertThat(omsClientService.fetchDynamicRole(1L).getExcludeRoles()).containsExactly(AGENT);
        // The batch entry sets only an id and a new path.
        UpdateDynamicRole update = new UpdateDynamicRole();
        update.setId(1L);
        update.setApiPath("POST/008/items");
        BatchUpdateDynamicRole batch = new BatchUpdateDynamicRole();
        batch.setDynamicRoles(List.of(update));
        assertThat(omsClientService.updateBatchDynamicRole(batch).getCode()).isZero();
        // The fetched role has the new path and null excluded roles. The batch update therefore
        // replaced the roles set by the earlier update rather than merging with them.
        assertThat(omsClientService.fetchAllDynamicRole().getDynamicRoles()).singleElement()
                .extracting(DynamicRoleDto::getApiPath, DynamicRoleDto::getExcludeRoles).containsExactly("POST/008/items", null);
        // After restoreDynamicRole, the list is empty again, as it was before this test created
        // anything.
        assertThat(omsClientService.restoreDynamicRole().getCode()).isZero();
        assertThat(omsClientService.fetchAllDynamicRole().getDynamicRoles()).isEmpty();
    }

    @Test
    void loginCachesTheSessionAndLogoutDropsIt() throws Exception {
        LoginRequestDto request = new LoginRequestDto();
        request.setUsername(ADMIN);
        // A wrong password gives code 401 from the service call, and no cookies are issued.
        request.setPassword("wrong");
        assertThat(omsClientService.loginUsingPassword(request).getCode()).isEqualTo(401);
        Cookie[] admin = login(ADMIN, ADMIN_PASSWORD);
        // The session cache is keyed by user id, and the admin is id 1.
        assertThat(clientUserDetailsRedisRepository.getInfo(1L).getUsername()).isEqualTo(ADMIN);
        // Logout goes through the controller so that it acts on the request's own session. The
        // next request with the same cookies is then unauthorized.
        mvc.perform(post("/008/logout").cookie(admin)).andExpect(jsonPath("$.message").value("User logged out successfully"));
        mvc.perform(get("/guard/fixed").cookie(admin)).andExpect(status().isUnauthorized());
    }

    @Test
    void usersAreAddedRegisteredListedResetUpdatedAndDeletedThroughOms() throws Exception {
        CreateUserRequestDto user = new CreateUserRequestDto();
        user.setUsername("kim");
        user.setRoles(Set.of("AGENT"));
        user.setZones(Set.of("NORTH"));
        // This user is added with a role and a zone but no password, so it exists in OMS before it
        // is registered.
        assertThat(omsClientService.addUser(user).getCode()).isZero();
        createUser("sam", "pw", "AGENT");
        // With true as the second argument, only the added but unregistered user is listed.
        // Neither the admin nor the user created through createUser appears.
        assertThat(omsClientService.listUsers(null, true).getUsers()).extracting(UserDetailsDto::getUsername)
                .containsExactly("kim");
        RegisterUserRequestDto registration = new RegisterUserRequestDto();
        registration.setUsername("kim");
        registration.setPassword("pw");
        // Registering sets a password for the user that was added without one.
        assertThat(omsClientService.registerUser(registration).getCode()).isZero();
        // The same request object is added again under a new name and left unregistered.
        user.setUsername("lou");
        omsClientService.addUser(user);
        // Filtering by AGENT with false lists the two registered agents in creation order. The
        // unregistered third user is left out.
        assertThat(omsClientService.listUsers("AGENT", false).getUsers()).extracting(UserDetailsDto::getUsername)
                .containsExactly("kim", "sam");
        // Each list gives alternatives. The added user matches AGENT and NORTH, while the user
        // created through createUser does not pass the zone filter.
        assertThat(omsClientService.listUsersRoleZoneSpecific(List.of("KYC_AGENT", "AGENT"), List.of("SOUTH", "NORTH"), false)
                .getUsers()).extracting(UserDetailsDto::getUsername).containsExactly("kim");
        ForgotPasswordRequestDto forgot = new ForgotPasswordRequestDto();
        forgot.setUsername("kim");
        assertThat(omsClientService.forgotPassword(forgot).getCode()).isZero();
        ResetPasswordRequestDto reset = new ResetPasswordRequestDto();
        reset.setUsername("kim");
        // The reset must carry the token that the forgot-password call produced for this same
        // user.
        reset.setToken(oms.mailedResetToken("kim"));
        reset.setPassword("new");
        assertThat(omsClientService.resetPassword(reset).getCode()).isZero();
        // The new password logs in, and the first cookie holds the user id. The value "2" confirms
        // that the first added user got id 2.
        assertThat(login("kim", "new")[0].getValue()).isEqualTo("2");
        UpdateUserRequestDto update = new UpdateUserRequestDto();
        update.setLastName("Lee");
        // Only the last name is set on the update. The read-back checks that this field changed.
        assertThat(omsClientService.updateUser(2L, update).getCode()).isZero();
        assertThat(omsClientService.getUserDetails(2L).getLastName()).isEqualTo("Lee");
        // Once user 2 is deleted, the unfiltered list (null, null) shows the admin and the
        // remaining two users in creation order.
        assertThat(omsClientService.deleteUser(2L).getCode()).isZero();
        assertThat(omsClientService.listUsers(null, null).getUsers()).extracting(UserDetailsDto::getUsername)
                .containsExactly(ADMIN, "sam", "lou");
    }

    @Test
    void rolesPermissionsAndZonesAreListedAndARoleUpdatedThroughOms() throws Exception {
        // OMS holds five roles, and AGENT is role 2, which the update below targets.
        assertThat(omsClientService.listRoles().getRoles()).containsEntry(2L, "AGENT").hasSize(5);
        assertThat(omsClientService.listPermissions().getPermissions()).containsExactly(Map.entry(1L, "TEST_PERMISSION"));
        assertThat(omsClientService.listZones().getZones()).containsExactly("NORTH", "SOUTH", "EAST", "WEST");
        UpdateRoleRequestDto update = new UpdateRoleRequestDto();
        update.setPermissionIds(List.of(1L));
        // This grants permission 1 to role 2 (AGENT).
        assertThat(omsClientService.updateRole(2L, update).getCode()).isZero();
        // A user created after the grant is user 2, and it reports the permission through its
        // AGENT role.
        createUser("agent", "pw", "AGENT");
        assertThat(omsClientService.getUserDetails(2L).getPermissions()).containsExactly("TEST_PERMISSION");
    }
}
