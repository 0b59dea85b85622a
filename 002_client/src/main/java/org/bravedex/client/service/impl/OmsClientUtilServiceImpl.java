/*
 * Decides whether the current HTTP request is authorized, and turns login results into user
 * details cached in Redis. Session checks read the oms_uid and oms_at cookies, load the cached
 * UserDetailsDto by user id and compare its token with the cookie token. Header-based checks read
 * values from the request bound to the current thread and pass them to validation beans looked up
 * from the ApplicationContext at call time. isUserAuthorized tries the caller's auth types in
 * order and stops at the first one that succeeds. Role and permission lookups read the same cached
 * entry that createOmsSession writes under the user id.
 */
package org.bravedex.client.service.impl;

import java.util.Arrays;
import java.util.List;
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
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.LoginResponseDto;
import org.bravedex.client.dto.response.UidAtPairDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.dto.response.UserRoleSetDto;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.redis.repo.DynamicUserRoleRedisRepository;
import org.bravedex.client.service.CryptoValidationService;
import org.bravedex.client.service.OmsAdminValidationService;
import org.bravedex.client.service.OmsClientUtilService;
import org.bravedex.client.service.OmsSessionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class OmsClientUtilServiceImpl implements OmsClientUtilService {

    private static final Logger log = LoggerFactory.getLogger(OmsClientUtilServiceImpl.class);

    @Autowired
    private ClientUserDetailsRedisRepository clientUserDetailsRedisRepository;

    @Autowired
    private OmsSessionService omsSessionService;

    /**
     * Used to fetch CryptoValidationService and OmsAdminValidationService only when a check runs.
     * A missing bean therefore fails just that check, where the exception is caught, logged and
     * turned into false.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private DynamicUserRoleRedisRepository dynamicUserRoleRedisRepository;

    @Override
    public boolean isAuthorized(UidAtPairDto uidAtPairDto) {
        // Both halves of the pair must be set. getUidAtPair leaves a field null when its cookie is
        // absent or blank, and that ends the check here.
        if (uidAtPairDto.getAccessToken() == null || uidAtPairDto.getUserId() == null)
            return false;
        UserDetailsDto userDetailsDto = clientUserDetailsRedisRepository.getInfo(uidAtPairDto.getUserId());
        if (userDetailsDto == null) {
            log.info("No details found for user {}", uidAtPairDto.getUserId());
            return false;
        }
        // The token must match the cached one exactly: a cookie oms_at of "abc" passes only if the
        // stored token is "abc".
        if (!userDetailsDto.getToken().equals(uidAtPairDto.getAccessToken())) {
            log.info("Invalid token for user id {}", uidAtPairDto.getUserId());
            return false;
        }
        return true;
    }

    @Override
    public AuthResponseDto createOmsSession(LoginResponseDto loginResponseDto) {
        AuthResponseDto authResponseDto = new AuthResponseDto();
        // A code of 0 counts as success: the user info is cached under the user id and the token
        // and id are returned. Any other code only copies the code and message, leaving the token
        // and id unset and writing nothing to Redis.
        if (loginResponseDto.getCode() == 0) {
            clientUserDetailsRedisRepository.setInfo(loginResponseDto.getUserId(), loginResponseDto.getUserInfo());
            authResponseDto.setAccessToken(loginResponseDto.getAccessToken());
            authResponseDto.setUserId(loginResponseDto.getUserId());
        } else {
            authResponseDto.setCode(loginResponseDto.getCode());
            authResponseDto.setMessage(loginResponseDto.getMessage());
        }
        return authResponseDto;
    }

    @Override
    public Set<String> getUserRoles(Long userId) {
        log.info("Fetching roles from redis for user {}", userId);
        UserDetailsDto userDetailsDto = clientUserDetailsRedisRepository.getInfo(userId);
        // Returns null, not an empty set, when no details are cached for the user, so callers can
        // tell a missing entry from a user with no roles.
        return userDetailsDto == null ? null : userDetailsDto.getRoles();
    }

    @Override
    public Set<String> getUserPermissions(Long userId) {
        log.info("Fetching permissions from redis for user {}", userId);
        UserDetailsDto userDetailsDto = clientUserDetailsRedisRepository.getInfo(userId);
        return userDetailsDto == null ? null : userDetailsDto.getPermissions();
    }

    @Override
    public void logoutUser() {
        omsSessionService.invalidateSession();
    }

    @Override
    public UidAtPairDto getUidAtPair(Cookie[] cookies) {
        UidAtPairDto uidAtPairDto = new UidAtPairDto();
        // A non-numeric oms_uid makes Long.parseLong throw. The catch then ends the whole loop, so
        // cookies after the bad one are never read, and the pair keeps only what was set before
        // it. If a cookie name repeats, the last non-blank value wins.
        try {
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals("oms_uid") && StringUtils.isNotBlank(cookie.getValue()))
                        uidAtPairDto.setUserId(Long.parseLong(cookie.getValue()));
                    if (cookie.getName().equals("oms_at") && StringUtils.isNotBlank(cookie.getValue()))
                        uidAtPairDto.setAccessToken(cookie.getValue());
                }
            }
        } catch (Exception e) {
            log.error("Something went wrong while accessing cookies", e);
        }
        return uidAtPairDto;
    }

    @Override
    public Pair<Boolean, UserAuthType> isUserAuthorized(UserAuthType[] userAuthTypes) {
        boolean isAuthorized = false;
        UserAuthType successAuthType = null;
        // Order matters, because the first success wins. For [SHA_AUTH, OMS_SESSION] with failing
        // SHA headers but a valid session, the result is (true, OMS_SESSION). An empty array
        // yields (false, null). An unmatched type keeps isAuthorized false, since any earlier true
        // would already have exited the loop.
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
                default:
            }
            if (isAuthorized){
                successAuthType = userAuthType;
                break;
            }
        }
        return Pair.of(isAuthorized, successAuthType);
    }

    private boolean isValidOmsSession() {
        // Uses the cookies of the request bound to the current thread, so this only works inside
        // request handling.
        HttpServletRequest request = getRequestInContext();
        UidAtPairDto uidAtPairDto = getUidAtPair(request.getCookies());
        return isAuthorized(uidAtPairDto);
    }

    private boolean isShaAuthorized() {
        HttpServletRequest request = getRequestInContext();
        String shaAuthToken = request.getHeader("sha_auth_token");
        String tokenSource = request.getHeader("sha_source");
        // Both headers must be non-empty before the crypto bean is asked to validate the token
        // against its source.
        if (StringUtils.isEmpty(tokenSource) || StringUtils.isEmpty(shaAuthToken))
            return false;
        try {
            CryptoValidationService cryptoValidationService =
                    applicationContext.getBean(CryptoValidationService.class);
            return cryptoValidationService.isValidToken(tokenSource, shaAuthToken);
        } catch (Exception e) {
            // This catch covers both a missing bean and any exception thrown by isValidToken. Both
            // are logged with the same message and yield false.
            log.error("Crypto validation service is not present");
        }
        return false;
    }

    private boolean isValidOmsAdmin() {
        HttpServletRequest request = getRequestInContext();
        String omsAdmin = request.getHeader("oms_au");
        String omsPassword = request.getHeader("oms_ap");
        String omsAdminSource = request.getHeader("oms_s");
        // The admin user, password and source headers are all required, and then the three values
        // are passed to the admin validation bean.
        if (StringUtils.isEmpty(omsAdminSource) || StringUtils.isEmpty(omsAdmin) || StringUtils.isEmpty(omsPassword))
            return false;
        try {
            OmsAdminValidationService omsAdminValidationService =
                    applicationContext.getBean(OmsAdminValidationService.class);
            return omsAdminValidationService.isValidOmsAdmin(omsAdmin, omsPassword, omsAdminSource);
        } catch (Exception e) {
            log.error("Admin validation service is not present");
        }
        return false;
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
        // every admin and client header has to be present
        List<String> headersList = Arrays.asList(omsAdmin, omsPassword, omsAdminSource, clientUserId,
                clientUserPhone, clientUserName, clientUserEmail);
        // The check collects every null or empty header; a single one is enough to reject the
        // request. The client headers are checked only for presence, and only the three admin
        // values reach the validation bean below.
        List<String> invalidHeaders = headersList.stream().filter(s -> StringUtils.isEmpty(s)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(invalidHeaders))
            return false;
        try {
            OmsAdminValidationService omsAdminValidationService =
                    applicationContext.getBean(OmsAdminValidationService.class);
            return omsAdminValidationService.isValidOmsAdmin(omsAdmin, omsPassword, omsAdminSource);
        } catch (Exception e) {
            log.error("Admin validation service is not present");
        }
        return false;
    }

    @Override
    public HttpServletRequest getRequestInContext() {
        // RequestContextHolder.currentRequestAttributes throws IllegalStateException when no
        // request is bound to the thread. The cast assumes the bound attributes are servlet-based.
        return ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    @Override
    public HttpServletResponse getResponseInContext() {
        return ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getResponse();
    }

    @Override
    public boolean setDynamicRoleValue(String signature, Set<UserRole> includeRoles, Set<UserRole> excludeRoles) {
        // Roles stored in Redis under the signature are added to the caller's sets, so both sets
        // must be mutable. Empty stored sets are skipped. The result reports whether an entry
        // existed, so it is true even when that entry added no roles.
        UserRoleSetDto userRoleSetDto = dynamicUserRoleRedisRepository.getInfo(signature);
        if (userRoleSetDto != null) {
            if (CollectionUtils.isNotEmpty(userRoleSetDto.getIncludedRoles()))
                includeRoles.addAll(userRoleSetDto.getIncludedRoles());
            if (CollectionUtils.isNotEmpty(userRoleSetDto.getExcludedRoles()))
                excludeRoles.addAll(userRoleSetDto.getExcludedRoles());
        }
        return userRoleSetDto != null;
    }
}
