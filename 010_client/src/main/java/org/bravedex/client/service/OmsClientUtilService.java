package org.bravedex.client.service;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;
import org.bravedex.client.dto.enums.UserAuthType;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Request-scoped helpers for token checks, role and permission lookups, and the reflection-based
 * reads of a handler method's API path and HTTP methods. Role checks for the method-level
 * annotation report both the outcome and the matched auth type.
 */
public interface OmsClientUtilService {

    /**
     * Validate if user is authorized
     * @param accessToken
     */
    boolean isAuthorized(String accessToken);

    /**
     * logout user
     */
    public void logoutUser();

    /**
     * Get user roles
     * @param accessToken
     */
    Set<String> getUserRoles(String accessToken);

    /**
     * Get user permissions
     * @param accessToken
     */
    Set<String> getUserPermissions(String accessToken);

    /**
     * For role based authentication on method level to api call using annotation
     * @param roles
     * @return Pair of boolean where true means authenticated and authentication type
     */
    Pair<Boolean, UserAuthType> isUserAuthorized(UserAuthType[] roles);

    /**
     * Request in context in the controller
     */
    HttpServletRequest getRequestInContext();

    /**
     * Response in context in the controller
     */
    HttpServletResponse getResponseInContext();

    /**
     * Used to set role name for the apis
     * @param apiPath
     * @param includeRoles
     * @param excludeRoles
     */
    void setDynamicRoleValue(String apiPath, Set<UserRole> includeRoles, Set<UserRole> excludeRoles);

    /**
     * Get api Path for the given method
     * @param method
     */
    String getApiPath(Method method);


    /**
     * Get api request method
     * @param method
     */
    Optional<RequestMethod[]> getRequestMethod(Method method);

    /**
     * Get access token
     * @param cookies
     */
    String getAccessToken(Cookie[] cookies);

    /**
     * Gets user details
     * @param accessToken
     */
    Optional<UserDetailsDto> getUserDetails(String accessToken);
}
