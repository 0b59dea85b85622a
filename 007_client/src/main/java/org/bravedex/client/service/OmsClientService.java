/*
 * Contract for a client of a remote user and role service. An endpoint and service credentials are
 * set once, and the other methods then log in, log out, add, register, list, update and delete
 * users, and list and update roles. All of them except registration and logout declare
 * TransportException for failed remote calls.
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

public interface OmsClientService {

    /**
     * Call this first: the shown implementation builds every remote URL and credential header from
     * these values.
     */
    void registerWebServiceUrl(String webUrl, String client, String user, String password);

    AuthResponseDto loginUsingPassword(LoginRequestDto loginRequestDto) throws TransportException;

    /**
     * Declares no TransportException; the shown implementation makes no remote call here.
     */
    BaseResponseDTO logoutUser();

    BaseResponseDTO addUser(CreateUserRequestDto createUserRequestDto) throws TransportException;

    BaseResponseDTO registerUser(RegisterUserRequestDto registerUserRequestDto) throws TransportException;

    /**
     * A null flag means no active-status filter is sent.
     */
    BaseResponseDTO listUsers(Boolean isActive) throws TransportException;

    BaseResponseDTO updateUser(UpdateUserRequestDto updateUserRequestDto) throws TransportException;

    /**
     * Identifies the user by username alone, not by a request DTO.
     */
    BaseResponseDTO deleteUser(String username) throws TransportException;

    BaseResponseDTO listRoles() throws TransportException;

    BaseResponseDTO updateRole(UpdateRoleRequestDto updateRoleRequestDto) throws TransportException;

}
