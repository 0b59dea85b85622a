/*
 * Relays HTTP requests under /oms to OmsClientService, one handler per client call, returning the
 * service's response as is. Three handlers, for registering, forgotten passwords and password
 * resets, carry no role annotation; every other handler carries HasRole with include ADMIN and
 * isDynamic false. Path variables and query parameters are bound by Spring and passed on
 * unchanged, including nulls for absent optional parameters.
 */
package org.bravedex.example;

import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;

import java.util.List;

import org.bravedex.client.aspect.annotation.HasRole;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.request.BatchUpdateDynamicRole;
import org.bravedex.client.dto.request.CreateUpdateDynamicRole;
import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.ForgotPasswordRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.request.ResetPasswordRequestDto;
import org.bravedex.client.dto.request.UpdateRoleRequestDto;
import org.bravedex.client.dto.request.UpdateUserRequestDto;
import org.bravedex.client.dto.response.DynamicRoleBatchDto;
import org.bravedex.client.dto.response.DynamicRoleDto;
import org.bravedex.client.dto.response.PermissionListDto;
import org.bravedex.client.dto.response.RoleListDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.dto.response.UserListDto;
import org.bravedex.client.dto.response.ZoneListDto;
import org.bravedex.client.service.OmsClientService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * OMS's user, role, permission, zone and dynamic role calls, for admins; registering and passwords for anyone.
 */
@RestController
@RequestMapping("/oms")
public class OmsController {

    @Autowired
    private OmsClientService omsClientService;

    /**
     * No HasRole here, so a caller without a session can reach registration; the same holds for
     * the two password routes below.
     */
    @PostMapping("/users/register")
    public BaseResponseDTO register(@RequestBody RegisterUserRequestDto request) throws TransportException {
        return omsClientService.registerUser(request);
    }

    @PostMapping("/users/password/forgot")
    public BaseResponseDTO forgotPassword(@RequestBody ForgotPasswordRequestDto request) throws TransportException {
        return omsClientService.forgotPassword(request);
    }

    /**
     * The whole body, username, token and password, goes to the service in one call.
     */
    @PostMapping("/users/password/reset")
    public BaseResponseDTO resetPassword(@RequestBody ResetPasswordRequestDto request) throws TransportException {
        return omsClientService.resetPassword(request);
    }

    @PostMapping("/users")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public BaseResponseDTO addUser(@RequestBody CreateUserRequestDto request) throws TransportException {
        return omsClientService.addUser(request);
    }

    /**
     * Both filters are optional and arrive as null when absent; invited is a Boolean, not boolean,
     * so leaving it out sends null rather than false.
     */
    @GetMapping("/users")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public UserListDto listUsers(@RequestParam(required = false) String role,
                                 @RequestParam(required = false) Boolean invited) throws TransportException {
        return omsClientService.listUsers(role, invited);
    }

    /**
     * Spring fills each list from repeated or comma-separated parameters: ?roles=a,b&zones=z gives
     * roles [a, b] and zones [z], with invited null. The literal segment by-role-zone outranks the
     * {userId} pattern, so it is never parsed as a user ID.
     */
    @GetMapping("/users/by-role-zone")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public UserListDto listUsers(@RequestParam(required = false) List<String> roles,
                                 @RequestParam(required = false) List<String> zones,
                                 @RequestParam(required = false) Boolean invited) throws TransportException {
        return omsClientService.listUsersRoleZoneSpecific(roles, zones, invited);
    }

    /**
     * A userId that is not a number fails conversion to Long, and Spring rejects the request
     * before the service is called.
     */
    @GetMapping("/users/{userId}")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public UserDetailsDto userDetails(@PathVariable Long userId) throws TransportException {
        return omsClientService.getUserDetails(userId);
    }

    /**
     * GET, POST and DELETE share /users/{userId} and are told apart only by HTTP method.
     */
    @PostMapping("/users/{userId}")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public BaseResponseDTO updateUser(@PathVariable Long userId, @RequestBody UpdateUserRequestDto request)
            throws TransportException {
        return omsClientService.updateUser(userId, request);
    }

    @DeleteMapping("/users/{userId}")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public BaseResponseDTO deleteUser(@PathVariable Long userId) throws TransportException {
        return omsClientService.deleteUser(userId);
    }

    @GetMapping("/roles")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public RoleListDto listRoles() throws TransportException {
        return omsClientService.listRoles();
    }

    @PostMapping("/roles/{roleId}")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public BaseResponseDTO updateRole(@PathVariable Long roleId, @RequestBody UpdateRoleRequestDto request)
            throws TransportException {
        return omsClientService.updateRole(roleId, request);
    }

    /**
     * Like listRoles and listZones, this takes no input and returns OMS's list as received.
     */
    @GetMapping("/permissions")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public PermissionListDto listPermissions() throws TransportException {
        return omsClientService.listPermissions();
    }

    @GetMapping("/zones")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public ZoneListDto listZones() throws TransportException {
        return omsClientService.listZones();
    }

    /**
     * Returns the whole batch, the same data that ExampleController's /dynamic/sync turns into its
     * Redis map.
     */
    @GetMapping("/dynamic-roles")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public DynamicRoleBatchDto fetchAllDynamicRoles() throws TransportException {
        return omsClientService.fetchAllDynamicRole();
    }

    @GetMapping("/dynamic-roles/{id}")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public DynamicRoleDto fetchDynamicRole(@PathVariable Long id) throws TransportException {
        return omsClientService.fetchDynamicRole(id);
    }

    /**
     * Creation uses PUT on the collection, while an update uses POST on /{id} with the same body
     * type.
     */
    @PutMapping("/dynamic-roles")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public BaseResponseDTO createDynamicRole(@RequestBody CreateUpdateDynamicRole request) throws TransportException {
        return omsClientService.createDynamicRole(request);
    }

    /**
     * The ID from the path and the body are sent together in one call.
     */
    @PostMapping("/dynamic-roles/{id}")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public BaseResponseDTO updateDynamicRole(@PathVariable Long id, @RequestBody CreateUpdateDynamicRole request)
            throws TransportException {
        return omsClientService.updateDynamicRole(id, request);
    }

    /**
     * batch and restore are literal paths, so Spring matches them ahead of the {id} pattern and
     * never tries to read them as a Long ID.
     */
    @PostMapping("/dynamic-roles/batch")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public BaseResponseDTO updateDynamicRoles(@RequestBody BatchUpdateDynamicRole request) throws TransportException {
        return omsClientService.updateBatchDynamicRole(request);
    }

    /**
     * Takes no body or parameters; it only triggers restoreDynamicRole.
     */
    @PostMapping("/dynamic-roles/restore")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public BaseResponseDTO restoreDynamicRoles() throws TransportException {
        return omsClientService.restoreDynamicRole();
    }
}
