/*
 * Helpers for cookie-based login: reading the user id and access token from cookies, matching them
 * against cached user details, caching details after login, reading roles and permissions, and
 * checking a token passed in request headers.
 */
package org.bravedex.client.service;

import java.util.Set;

import javax.servlet.http.Cookie;

import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.LoginResponseDto;
import org.bravedex.client.dto.response.UidAtPairDto;

public interface OmsClientUtilService {

    boolean isAuthorized(UidAtPairDto uidAtPairDto);

    AuthResponseDto createOmsSession(LoginResponseDto loginResponseDto);

    Set<String> getUserRoles(Long userId);

    Set<String> getUserPermissions(Long userId);

    void logoutUser();

    UidAtPairDto getUidAtPair(Cookie[] cookies);

    boolean isUserAuthorized();

    boolean isShaAuthorized();

}
