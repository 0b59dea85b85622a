package org.bravedex.client.service;

import java.util.Set;

import javax.servlet.http.Cookie;

import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.LoginResponseDto;
import org.bravedex.client.dto.response.UidAtPairDto;

//Define all the methods needed for the OMS client service
public interface OmsClientUtilService {

    /**
     * Verifies the authorization of a user
     * @param uidAtPairDto - user id and access token of the request
     * @return boolean - if authorized then true else false
     */
    boolean isAuthorized(UidAtPairDto uidAtPairDto);

    /**
     * Creates and returns response data for login API
     * @param loginResponseDto
     * @return AuthResponseDto
     */
    AuthResponseDto createOmsSession(LoginResponseDto loginResponseDto);

    /**
     * Fetches roles for user from redis
     * @param userId
     */
    Set<String> getUserRoles(Long userId);

    /**
     * Fetches permissions for user from redis
     * @param userId
     */
    Set<String> getUserPermissions(Long userId);

    /**
     * Invalidates the session
     */
    void logoutUser();

    /**
     * Parses cookies of request and returns userid-access token pair
     * @param cookies
     * @return UidAtPairDto
     */
    UidAtPairDto getUidAtPair(Cookie[] cookies);
}
