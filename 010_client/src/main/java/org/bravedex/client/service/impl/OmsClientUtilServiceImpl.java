/*
 * Gatekeeps incoming requests for the client module: it reads the caller's access token from the
 * current servlet request and validates it against Redis-cached user details or the user
 * validation service. It also keeps one active token per email in Redis. isUserAuthorized tries
 * the requested authentication schemes in order, and each scheme reads its own headers or cookie
 * from the request bound to the current thread through RequestContextHolder. Other helpers read
 * the role, permission and user data cached under a token, merge dynamic role overrides from
 * Redis, and derive an endpoint's path and HTTP methods from its Spring request mapping
 * annotations. Logout is handed to OmsSessionService, which injects this service and calls back
 * into it.
 */
package org.bravedex.client.service.impl;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bravedex.client.dto.enums.UserAuthType;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.dto.response.UserRoleSetDto;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.redis.repo.DynamicUserRoleRedisRepository;
import org.bravedex.client.redis.repo.UserAccessTokenRedisRepository;
import org.bravedex.client.service.CryptoValidationService;
import org.bravedex.client.service.OmsAdminValidationService;
import org.bravedex.client.service.OmsClientUtilService;
import org.bravedex.client.service.OmsSessionService;
import org.bravedex.client.service.UserValidationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class OmsClientUtilServiceImpl implements OmsClientUtilService {
    private static final Logger log = LoggerFactory.getLogger(OmsClientUtilServiceImpl.class);
    private static final String FORWARD_SLASH = "/";
    @Autowired
    private ClientUserDetailsRedisRepository clientUserDetailsRedisRepository;
    @Autowired
    private OmsSessionService omsSessionService;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private DynamicUserRoleRedisRepository dynamicUserRoleRedisRepository;
    /**
     * Maps a user's email to the one access token currently accepted for that user; isAuthorized
     * both reads and rewrites this entry.
     */
    @Autowired
    private UserAccessTokenRedisRepository userAccessTokenRedisRepository;

    /**
     * Validate access token
     * remove old token from redis(for same user but new login)
     */
    @Override
    public boolean isAuthorized(String accessToken) {
        // A null token is rejected before any Redis or service lookup. Callers such as
        // isValidOmsSession pass null when the request has no usable access_token cookie.
        if (Objects.isNull(accessToken))
            return false;
        UserValidationService userValidationService = applicationContext.getBean(UserValidationService.class);
        // From Redis
        UserDetailsDto info = clientUserDetailsRedisRepository.getInfo(accessToken);
        // Cached details exist, so the token passes only if it is still the active token recorded
        // for that email. An older token left over after a newer login is revoked, and its cached
        // details are dropped.
        if (Objects.nonNull(info)) {
            String activeToken = userAccessTokenRedisRepository.getAccessToken(info.getEmail());
            if (accessToken.equals(activeToken)) {
                return true;
            }
            invalidateSession(accessToken);
            return false;
        }
        // From the user validation service
        info = userValidationService.checkAccessToken(accessToken);
        // A null result from checkAccessToken rejects the token without touching Redis.
        if (Objects.isNull(info))
            return false;
        // A newly validated token replaces whatever token was active for the email. A different
        // previous token is revoked and uncached (invalidateSession ignores null, which covers a
        // first login). The new token and its details are then cached, so later calls take the
        // Redis path above.
        String previousToken = userAccessTokenRedisRepository.getAccessToken(info.getEmail());
        if (!accessToken.equals(previousToken))
            invalidateSession(previousToken);
        userAccessTokenRedisRepository.setAccessToken(info.getEmail(), accessToken);
        clientUserDetailsRedisRepository.setInfo(accessToken, info);
        return true;
    }

    /**
     * Revokes the token with the user validation service and deletes its cached user details; a
     * null token does nothing.
     */
    private void invalidateSession(String accessToken) {
        if(Objects.nonNull(accessToken)) {
            UserValidationService userValidationService = applicationContext.getBean(UserValidationService.class);
            userValidationService.revokeAccessToken(accessToken);
            clientUserDetailsRedisRepository.deleteKey(accessToken);
        }
    }

    @Override
    public Set<String> getUserRoles(String accessToken) {
            // Returns null, not an empty set, when no details are cached for the token.
            UserDetailsDto info = clientUserDetailsRedisRepository.getInfo(accessToken);
            return info == null ? null : info.getRoles();
    }

    @Override
    public Set<String> getUserPermissions(String accessToken) {
        log.info("Fetching permissions from redis for user");
        // Same rule as getUserRoles: null when nothing is cached under the token.
        UserDetailsDto info = clientUserDetailsRedisRepository.getInfo(accessToken);
        return info == null ? null : info.getPermissions();
    }

    @Override
    public void logoutUser() {
        // OmsSessionServiceImpl.invalidateSession deletes the cached details for the request's
        // access_token cookie.
        omsSessionService.invalidateSession();
    }

    @Override
    public Pair<Boolean, UserAuthType> isUserAuthorized(UserAuthType[] userAuthTypes) {
        // Schemes are tried in array order and the first success wins. The result pairs true with
        // that scheme, or false with null when none succeeds or the array is empty. Example:
        // [SHA_AUTH, OMS_SESSION] with no sha headers but a valid cookie yields (true,
        // OMS_SESSION).
        boolean isAuthorized = false;
        UserAuthType successAuthType = null;
        for(UserAuthType userAuthType: userAuthTypes) {
            switch (userAuthType) {
                case OMS_SESSION:
                    isAuthorized = isValidOmsSession();
                    break;
                case SHA_AUTH:
                    isAuthorized = isShaAuthorized();
                    break;
                case ADMIN_SESSION:
                    isAuthorized = isValidAdminWithSession();
                    break;
                case ADMIN_AUTH:
                    isAuthorized = isValidOmsAdmin();
                    break;
                // Any other type leaves isAuthorized false, because a true value from an earlier
                // type would already have ended the loop.
                default:
                    break;
            }

            if(isAuthorized) {
                successAuthType = userAuthType;
                break;
            }
        }

        return Pair.of(isAuthorized, successAuthType);
    }

    /**
     * Reads the access_token cookie and applies the full check in isAuthorized, including its
     * Redis updates.
     */
    private boolean isValidOmsSession() {
        HttpServletRequest request = getRequestInContext();
        String accessToken = getAccessToken(request.getCookies());
        return isAuthorized(accessToken);
    }

    private boolean isShaAuthorized() {
        HttpServletRequest request = getRequestInContext();
        String shaAuthToken = request.getHeader("sha_auth_token");
        String tokenSource = request.getHeader("sha_source");
        // Both the sha_source and sha_auth_token headers must be non-empty before the crypto bean
        // is consulted.
        if(StringUtils.isEmpty(tokenSource) || StringUtils.isEmpty(shaAuthToken))
            return false;
        // The bean is fetched at call time. A lookup failure or any exception from isValidToken is
        // logged and counts as not authorized.
        try {
            CryptoValidationService cryptoValidationService = applicationContext.getBean(CryptoValidationService.class);
            return cryptoValidationService.isValidToken(tokenSource, shaAuthToken);
        } catch (Exception e) {
            log.error("Crypto validation service is not present");
            return false;
        }
    }

    private boolean isValidOmsAdmin() {
        HttpServletRequest request = getRequestInContext();
        String omsAdmin = request.getHeader("oms_au");
        String omsPassword = request.getHeader("oms_ap");
        String omsAdminSource = request.getHeader("oms_s");
        // The oms_au, oms_ap and oms_s headers must all be non-empty. Bean lookup and validation
        // failures are handled as in isShaAuthorized.
        if(StringUtils.isEmpty(omsAdminSource) || StringUtils.isEmpty(omsAdmin) || StringUtils.isEmpty(omsPassword))
            return false;
        try {
            OmsAdminValidationService omsAdminValidationService = applicationContext.getBean(OmsAdminValidationService.class);
            return omsAdminValidationService.isValidOmsAdmin(omsAdmin, omsPassword, omsAdminSource);
        } catch (Exception e) {
            log.error("Admin validation service is not present");
            return false;
        }
    }

    private boolean isValidAdminWithSession() {
        HttpServletRequest request = getRequestInContext();
        String omsAdmin = request.getHeader("oms_au");
        String omsPassword = request.getHeader("oms_ap");
        String omsAdminSource = request.getHeader("oms_s");
        String clientUserId = request.getHeader("c_uid");
        String clientUserPhone = request.getHeader("c_uphone");
        String clientUserName = request.getHeader("c_uname");
        String clientUserEmail = request.getHeader("c_uemail");

        // All seven headers must be non-empty, but only the three oms_ values are sent for
        // validation. The c_ headers are the values OmsSessionServiceImpl.checkForMockAdminSession
        // later copies into a mock session.
        if(CollectionUtils.isNotEmpty(
                Arrays.asList(omsAdmin, omsPassword, omsAdminSource, clientUserId, clientUserPhone, clientUserName, clientUserEmail)
                        .stream().filter(s -> StringUtils.isEmpty(s)).collect(Collectors.toList())))
            return false;

        try {
            OmsAdminValidationService omsAdminValidationService = applicationContext.getBean(OmsAdminValidationService.class);
            return omsAdminValidationService.isValidOmsAdmin(omsAdmin, omsPassword, omsAdminSource);
        } catch (Exception e) {
            log.error("Admin validation service is not present");
            return false;
        }
    }

    @Override
    public HttpServletRequest getRequestInContext() {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread. OmsSessionServiceImpl.getSession relies on this to fall back to a mock session.
        return ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    @Override
    public HttpServletResponse getResponseInContext() {
        // May return null when the bound attributes were created with only a request.
        return ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getResponse();
    }

    @Override
    public void setDynamicRoleValue(String redisKey, Set<UserRole> includeRoles, Set<UserRole> excludeRoles) {
        // Merges the stored role overrides into the caller's sets in place, so both sets must be
        // mutable. With no entry for the key, or with empty stored lists, the sets are left
        // unchanged.
        UserRoleSetDto userRoleSetDto = dynamicUserRoleRedisRepository.getInfo(redisKey);
        if(Objects.nonNull(userRoleSetDto)) {
            if(CollectionUtils.isNotEmpty(userRoleSetDto.getIncludedRoles()))
                includeRoles.addAll(userRoleSetDto.getIncludedRoles());
            if(CollectionUtils.isNotEmpty(userRoleSetDto.getExcludedRoles()))
                excludeRoles.addAll(userRoleSetDto.getExcludedRoles());
        }
    }

    @Override
    public String getApiPath(Method method) {
        // Merging class level path and method level path
        String apiPath = "";
        // Example: class mapping "api/" and method mapping "orders" give "/" + "api", then
        // "/orders", so the result is "/api/orders". Only the first path of each mapping is used,
        // and with neither mapping the result is "".
        Class<?> clazz = method.getDeclaringClass();
        RequestMapping classRequestMapping = AnnotationUtils.getAnnotation(clazz, RequestMapping.class);
        String classApiPath = getPathFromRequestMapping(classRequestMapping);
        if(!classApiPath.isEmpty()) {
            if(!classApiPath.startsWith(FORWARD_SLASH))
                apiPath += FORWARD_SLASH;
            // A trailing slash on the class path is cut at its last occurrence, so joining it with
            // a method path that begins with a slash does not double the slash.
            if(classApiPath.endsWith(FORWARD_SLASH))
                apiPath += classApiPath.substring(0, classApiPath.lastIndexOf(FORWARD_SLASH));
            else
                apiPath += classApiPath;
        }

        // The method annotation is resolved as a merged annotation, so shortcut mappings such as
        // GetMapping yield their path. The class uses a plain AnnotationUtils lookup instead.
        RequestMapping methodRequestMapping = AnnotatedElementUtils.getMergedAnnotation(method, RequestMapping.class);
        String methodApiPath = getPathFromRequestMapping(methodRequestMapping);
        if(!methodApiPath.isEmpty()) {
            if(!methodApiPath.startsWith(FORWARD_SLASH))
                apiPath += (FORWARD_SLASH + methodApiPath);
            else
                apiPath += methodApiPath;
        }
        return apiPath;
    }

    /**
     * Yields the first declared path, or "" when the mapping is absent or declares no path.
     */
    private String getPathFromRequestMapping(RequestMapping classRequestMapping) {
        if (classRequestMapping != null) {
            String[] path = classRequestMapping.path();
            if (path.length > 0)
                return path[0];
        }
        return "";
    }

    @Override
    public Optional<RequestMethod[]> getRequestMethod(Method method) {
        RequestMapping requestMapping = AnnotatedElementUtils.getMergedAnnotation(method, RequestMapping.class);
        // No mapping gives an empty Optional; a mapping without method restrictions gives an
        // Optional holding an empty array.
        if(requestMapping == null) {
            return Optional.empty();
        }
        return Optional.of(requestMapping.method());
    }

    @Override
    public String getAccessToken(Cookie[] cookies) {
        try {
            if(cookies != null) {
                // Returns the first access_token cookie with a non-blank value and skips blank
                // ones. A missing cookie array, no match, or an exception while reading cookies
                // (logged) all yield null.
                for (Cookie cookie : cookies) {
                    if(cookie.getName().equals("access_token") && StringUtils.isNotBlank(cookie.getValue()))
                        return cookie.getValue();
                }
            } else return null;
        } catch (Exception e) {
            log.error("Something went wrong while accessing cookies", e);
        }

        return null;
    }

    @Override
    public Optional<UserDetailsDto> getUserDetails(String accessToken) {
        // Empty when no details are cached under the token.
        return Optional.ofNullable(clientUserDetailsRedisRepository.getInfo(accessToken));
    }
}
