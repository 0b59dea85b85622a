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
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.LoginResponseDto;
import org.bravedex.client.dto.response.UidAtPairDto;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Service specific to library oms client
 */

public interface OmsClientUtilService {
    /**
     * Method to check if user is authorized to access the endpoint
     *
     * @param uidAtPair user and at specific information
     * @return is user authorized status
     */
    boolean isAuthorized(UidAtPairDto uidAtPair);

    /**
     * Method to create oms session from login response information
     *
     * @param loginResponseDto login response information
     * @return authentication response from login request
     */
    AuthResponseDto createOmsSession(LoginResponseDto loginResponseDto);

    /**
     * Method to get role of user in local cached
     *
     * @param userId user ID for which role is required
     * @return set of user role
     */
    Set<String> getUserRoles(Long userId);

    /**
     * Method to get permissions of user in local cached
     *
     * @param userId user ID for which permissions are required
     * @return set of user permissions
     */
    Set<String> getUserPermissions(Long userId);

    /**
     * Logout user from current system
     */
    void logoutUser();

    /**
     * Method to  get User ID and At keys from cookies
     *
     * @param cookies cookies of the current web session
     * @return User and At Pair specific to the user
     */
    UidAtPairDto getUidAtPair(Cookie[] cookies);

    /**
     * Method to check if user is authorized to access an api based on specific role
     *
     * @param authorizeRoleList list of authorized roles
     * @return returns Pair specifying if user is authorized, and if authorized then its specific user role
     */
    Pair<Boolean, UserAuthType> isUserAuthorized(UserAuthType[] authorizeRoleList);

    /**
     * Method to provide current http request in context of web session
     *
     * @return current http request in context
     */
    HttpServletRequest getRequestInContext();

    /**
     * Method to provide current http response in context of web session
     *
     * @return current http response in context
     */
    HttpServletResponse getResponseInContext();

    /**
     * Method to check set dynamic role value for an api
     *
     * @param methodSignature method signature of api that is required to be updated
     * @param includedRoles set of included roles
     * @param excludedRoles set of excluded roles
     * @return is value updated or not
     */
    boolean setDynamicRoleValue(String methodSignature, Set<UserRole> includedRoles, Set<UserRole> excludedRoles);

    /**
     * Method to fetch api path from method using default spring library
     *
     * @param method method from which api is required
     * @return api path
     */
    String getApiPath(Method method);

    /**
     * Method to fetch request methods associated with api
     *
     * @param method method from which request method is required
     * @return optional RequestMethod array
     */
    Optional<RequestMethod[]> getRequestMethod(Method method);
}
