/*
 * Session and request-context operations shared by the authorization aspects and the client
 * service. They cover reading the uid/token cookie pair, validating it against cached user
 * details, and looking up roles and permissions. They also create or end a session and reach the
 * servlet request and response bound to the current thread.
 */
package org.bravedex.client.service;

import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bravedex.client.dto.enums.UserAuthType;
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

  boolean isUserAuthorized(UserAuthType[] userAuthTypes);

  HttpServletRequest getRequestInContext();

  HttpServletResponse getResponseInContext();

}
