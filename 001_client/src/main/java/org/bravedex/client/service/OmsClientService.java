/*
 * Client operations against the OMS user service: registering its base URL and credentials,
 * logging in with a password, and logging out.
 */
package org.bravedex.client.service;

import com.vyom.athena.base.exception.TransportException;

import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;

public interface OmsClientService {

    void registerWebServiceUrl(String url, String client, String username, String password);

    AuthResponseDto loginUsingPassword(LoginRequestDto loginRequestDto) throws TransportException;

    void logoutUser();

}
