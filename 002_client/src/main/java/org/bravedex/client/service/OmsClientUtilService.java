/*
 * Declares the helper operations around an OMS session: turning request cookies into a
 * UidAtPairDto and judging it, creating a session from a login response, looking up a user's roles
 * and permissions, logging out, reaching the current servlet request and response, and setting
 * include and exclude roles for a signature. UserAuthenticatedAspect calls getUidAtPair first,
 * then isAuthorized on its result.
 */
package org.bravedex.client.service;

import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;
import org.bravedex.client.dto.enums.UserAuthType;
import org.bravedex.client.dto.enums.UserRole;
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

    Pair<Boolean, UserAuthType> isUserAuthorized(UserAuthType[] userAuthTypes);

    HttpServletRequest getRequestInContext();

    HttpServletResponse getResponseInContext();

    boolean setDynamicRoleValue(String signature, Set<UserRole> includeRoles, Set<UserRole> excludeRoles);
}
