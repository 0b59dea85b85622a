/*
 * Declares the client contract for a remote user, role, zone and dynamic-role service. One setup
 * call stores the endpoint and credentials, and each other method maps to one remote request that
 * returns its response DTO. In the implementation shown, registerWebServiceUrl must come first,
 * because every request URL and header is built from what it stores.
 */
package org.bravedex.client.service;

import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;

import java.util.List;

import org.bravedex.client.dto.request.CreateUpdateDynamicRole;
import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.ForgotPasswordRequestDto;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.request.ResetPasswordRequestDto;
import org.bravedex.client.dto.request.UpdateRoleRequestDto;
import org.bravedex.client.dto.request.UpdateUserRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.DynamicRoleBatchDto;
import org.bravedex.client.dto.response.DynamicRoleDto;
import org.bravedex.client.dto.response.PermissionListDto;
import org.bravedex.client.dto.response.RoleListDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.dto.response.UserListDto;
import org.bravedex.client.dto.response.ZoneListDto;

public interface OmsClientService {

    /**
     * Stores the base address and the three credentials used on every later call. The
     * implementation appends "/api" to webUrl and registers the result with the transport layer.
     */
    void registerWebServiceUrl (String webUrl, String client, String user, String password);

    //Authentication
    AuthResponseDto loginUsingPassword (LoginRequestDto loginRequestDto) throws TransportException;
    /**
     * Unlike the other request methods, this one declares no TransportException. In the
     * implementation it ends the session locally through the util service and sends no remote
     * request.
     */
    BaseResponseDTO logoutUser ();

    //Change User
    BaseResponseDTO addUser (CreateUserRequestDto createUserRequestDto) throws TransportException;
    /**
     * Each of these three passes its DTO unchanged as the body of one POST and returns the generic
     * response.
     */
    BaseResponseDTO registerUser (RegisterUserRequestDto registerUserRequestDto) throws TransportException;
    BaseResponseDTO forgotPassword (ForgotPasswordRequestDto forgotPasswordRequestDto) throws TransportException;
    BaseResponseDTO resetPassword (ResetPasswordRequestDto resetPasswordRequestDto) throws TransportException;

    //Fetch User
    UserListDto listUsers (String roleListStr, Boolean invited) throws TransportException;
    /**
     * Lists are passed whole. The implementation joins each list into one comma-separated query
     * value and leaves out any null argument.
     */
    UserListDto listUsersRoleZoneSpecific (List<String> roleList, List<String> zoneList, Boolean invited)
            throws TransportException;
    /**
     * The id becomes part of the request path, so it must not be null.
     */
    UserDetailsDto getUserDetails (Long id) throws TransportException;
    BaseResponseDTO updateUser (Long id, UpdateUserRequestDto updateUserRequestDto) throws TransportException;
    BaseResponseDTO deleteUser (Long id) throws TransportException;

    //Role
    RoleListDto listRoles () throws TransportException;
    BaseResponseDTO updateRole (Long id, UpdateRoleRequestDto updateRoleRequestDto) throws TransportException;
    PermissionListDto listPermissions () throws TransportException;

    //Zone
    ZoneListDto listZones () throws TransportException;

    //DynamicRoleOnType
    BaseResponseDTO updateDynamicRole (CreateUpdateDynamicRole updateDynamicRole) throws TransportException;
    BaseResponseDTO restoreDynamicRole () throws TransportException;
    /**
     * methodId selects one entry through the path, while fetchAllDynamicRole takes no key at all.
     */
    DynamicRoleDto fetchDynamicRole (Long methodId) throws TransportException;
    DynamicRoleBatchDto fetchAllDynamicRole () throws TransportException;
}
