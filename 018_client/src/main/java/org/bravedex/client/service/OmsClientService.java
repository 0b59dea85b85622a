/*
 * Operations on the remote user API: a client first registers its web service URL and credentials,
 * then logs users in with a password, adds or registers users, and logs the current user out.
 */
package org.bravedex.client.service;

import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;

import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;

public interface OmsClientService {

    /**
     * To register client's webservice URL.
     * @param webServiceUrl
     * @param clientId
     * @param user
     * @param password
     */
    void registerWebServiceUrl(String webServiceUrl, String clientId, String user, String password);

    /**
     * Throws TransportException when the remote call fails; a rejected login still returns a
     * response carrying its code and message.
     */
    AuthResponseDto loginUsingPassword(LoginRequestDto loginRequestDto) throws TransportException;

    BaseResponseDTO logoutUser();

    BaseResponseDTO addUser(CreateUserRequestDto createUserRequestDto) throws TransportException;

    BaseResponseDTO registerUser(RegisterUserRequestDto registerUserRequestDto) throws TransportException;
}
