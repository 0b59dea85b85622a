package org.bravedex.client.service.impl;

import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.LoginResponseDto;
import org.bravedex.client.dto.response.UidAtPairDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.service.CryptoValidationService;
import org.bravedex.client.service.OmsClientUtilService;
import org.bravedex.client.service.OmsSessionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @link org.bravedex.client.service.OmsClientUtilService
 */

@Service
public class OmsClientUtilServiceImpl implements OmsClientUtilService {

    private static final Logger log = LoggerFactory.getLogger(OmsClientUtilServiceImpl.class);

    @Autowired
    private ClientUserDetailsRedisRepository clientUserDetailsRedisRepository;
    @Autowired
    private OmsSessionService omsSessionService;
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * This method verifies whether the access token matches the user id or not.
     * That is given access token is valid for the given user id or not.
     * @param uidAtPairDto
     * @return
     */
    @Override
    public boolean isAuthorized(UidAtPairDto uidAtPairDto) {
        // Both parts of the pair must be present; getUidAtPair leaves either null when its cookie
        // is missing, blank or unparsable.
        if (uidAtPairDto.getAccessToken() == null || uidAtPairDto.getUserId() == null) {
            return false;
        }
        UserDetailsDto userDetails = clientUserDetailsRedisRepository.getInfo(uidAtPairDto.getUserId());
        if (userDetails == null) {
            log.info("No details found for user {}", uidAtPairDto.getUserId());
            return false;
        }
        // The cookie token must equal the one cached at login. A fresh login overwrites the cached
        // entry, so older tokens for the same user stop matching.
        if (!userDetails.getToken().equals(uidAtPairDto.getAccessToken())) {
            log.info("Invalid token for user id {}", uidAtPairDto.getUserId());
            return false;
        }
        return true;
    }

    /**
     * En-caches user information into REDIS, enabling quick retrieval for subsequent requests.
     * This method must be called every upon user login.
     * @param loginResponseDto
     * @return
     */
    @Override
    public AuthResponseDto createOmsSession(LoginResponseDto loginResponseDto) {
        AuthResponseDto authResponseDto = new AuthResponseDto();
        // Code 0 means success. Only then is user info cached, keyed by user id, and the token
        // returned. Any other code is copied with its message, and no token or id is set.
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

    /**
     * Fetch user's roles from REDIS if present, otherwise return null
     * @param userId
     * @return
     */
    @Override
    public Set<String> getUserRoles(Long userId) {
        log.info("Fetching roles from redis for user {}", userId);
        UserDetailsDto userDetails = clientUserDetailsRedisRepository.getInfo(userId);
        // Null means no cached entry, for example after logout deleted the key; callers must tell
        // this apart from an empty set.
        return userDetails == null ? null : userDetails.getRoles();
    }

    /**
     * Fetch user's Permissions from REDIS if present, otherwise return null
     * @param userId
     * @return
     */
    @Override
    public Set<String> getUserPermissions(Long userId) {
        log.info("Fetching permissions from redis for user {}", userId);
        UserDetailsDto userDetails = clientUserDetailsRedisRepository.getInfo(userId);
        return userDetails == null ? null : userDetails.getPermissions();
    }

    /**
     * This method invalidates the user login session and removes the cached data from the REDIS associated with the user.
     * This is called upon user logout.
     */
    @Override
    public void logoutUser() {
        omsSessionService.invalidateSession();
    }

    @Override
    public UidAtPairDto getUidAtPair(Cookie[] cookies) {
        UidAtPairDto uidAtPairDto = new UidAtPairDto();
        try {
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    // If a cookie name repeats, the last non-blank value wins.
                    if (cookie.getName().equals("oms_uid") && StringUtils.isNotBlank(cookie.getValue())) {
                        // A non-numeric value throws NumberFormatException, which ends the loop.
                        // Fields already set stay, and cookies after it are skipped.
                        uidAtPairDto.setUserId(Long.parseLong(cookie.getValue()));
                    }
                    if (cookie.getName().equals("oms_at") && StringUtils.isNotBlank(cookie.getValue())) {
                        uidAtPairDto.setAccessToken(cookie.getValue());
                    }
                }
            }
        } catch (Exception e) {
            log.error("Something went wrong while accessing cookies", e);
        }
        return uidAtPairDto;
    }

    /**
     * This method checks whether the user is authenticated or not.
     * @return true if the user is authenticated, otherwise false.
     */
    @Override
    public boolean isUserAuthorized() {
        // Needs a bound request context; outside a request thread currentRequestAttributes throws
        // IllegalStateException.
        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
        UidAtPairDto uidAtPairDto = getUidAtPair(request.getCookies());
        if (isAuthorized(uidAtPairDto)) {
            log.info("User with userID {} is authenticated.", uidAtPairDto.getUserId());
            return true;
        }
        return false;
    }

    /**
     * This method verifies cryptographic security through CryptoValidationService.
     * @return true if the token is validated successfully, otherwise false.
     */
    @Override
    public boolean isShaAuthorized() {
        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
        String shaAuthToken = request.getHeader("sha_auth_token");
        String tokenSource = request.getHeader("sha_source");
        // Both headers must be non-empty, or the result is false without any lookup.
        if (!StringUtils.isEmpty(tokenSource) && !StringUtils.isEmpty(shaAuthToken)) {
            try {
                // Looked up here rather than injected, so a missing implementation yields false
                // instead of a startup failure.
                CryptoValidationService cryptoValidationService = applicationContext.getBean(CryptoValidationService.class);
                return cryptoValidationService.isValidToken(tokenSource, shaAuthToken);
            } catch (Exception e) {
                // Any exception from lookup or validation ends here and yields false, not only a
                // missing bean.
                log.error("Crypto validation service is not present");
            }
        }
        return false;
    }

}
