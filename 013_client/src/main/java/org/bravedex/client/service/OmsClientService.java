/*
 * Declares the client operations for a remote user and role service: registering its address and
 * credentials, password login, logout, listing, adding, registering, updating and deleting users,
 * and listing and updating roles. All but registration and logout declare TransportException for
 * failed remote calls.
 */
package org.bravedex.client.service;

import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;

import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.request.UpdateRoleRequestDto;
import org.bravedex.client.dto.request.UpdateUserRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.RoleListDto;
import org.bravedex.client.dto.response.UserListDto;

public interface OmsClientService {

    /**
     * In the shown implementation this must run first, because the other calls read the address
     * and credentials it stores.
     */
    void registerWebServiceUrl(String url, String client, String username, String password);

    AuthResponseDto loginUsingPassword(LoginRequestDto loginRequestDto) throws TransportException;

    BaseResponseDTO logoutUser();

    BaseResponseDTO addUser(CreateUserRequestDto createUserRequestDto) throws TransportException;

    BaseResponseDTO registerUser(RegisterUserRequestDto registerUserRequestDto) throws TransportException;

    UserListDto listUsers() throws TransportException;

    /**
     * The target id is passed apart from the body; the implementation puts it in the request path.
     */
    BaseResponseDTO updateUser(Long userId, UpdateUserRequestDto updateUserRequestDto) throws TransportException;

    BaseResponseDTO deleteUser(Long userId) throws TransportException;

    RoleListDto listRoles() throws TransportException;

    BaseResponseDTO updateRole(Long roleId, UpdateRoleRequestDto updateRoleRequestDto) throws TransportException;
}
