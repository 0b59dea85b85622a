/*
 * Keeps login state in two places: user details in Redis keyed by user id, and the user id in the
 * HTTP session. storeDetailsInRedis fills both after a successful login. isAuthorized compares the
 * cookie token with the cached one. logoutUser uses the id in the session to delete the cached
 * details. getUidAtPair reads the id and token cookies that isAuthorized checks.
 */
package org.bravedex.client.service.impl;

import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.math.NumberUtils;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.LoginResponseDto;
import org.bravedex.client.dto.response.UidAtPairDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service public class OmsClientUtilServiceImpl implements OmsClientUtilService {

    private static final Logger log = LoggerFactory.getLogger(OmsClientUtilServiceImpl.class);

    @Autowired private ClientUserDetailsRedisRepository clientUserDetailsRedisRepository;

    @Autowired private HttpSession httpSession;
    
    @Override
    public boolean isAuthorized(UidAtPairDto uidAtPairDto) {
        // A pair from getUidAtPair with a missing or rejected cookie has a null field, and it is
        // refused here before any Redis read.
        if (uidAtPairDto.getAccessToken() == null || uidAtPairDto.getUserId() == null) {
            return false;
        }
        UserDetailsDto info = clientUserDetailsRedisRepository.getInfo(uidAtPairDto.getUserId());
        if (info == null) {
            log.info("No details found for user {}", uidAtPairDto.getUserId());
            return false;
        }
        // Access is granted only when the cookie token equals the token stored with the cached
        // details.
        if (!info.getToken().equals(uidAtPairDto.getAccessToken())) {
            log.info("Invalid token for user id {}", uidAtPairDto.getUserId());
            return false;
        }
        return true;
    }

    @Override public AuthResponseDto storeDetailsInRedis(LoginResponseDto loginResponseDto) {
        AuthResponseDto authResponseDto = new AuthResponseDto();
        // A non-zero code is passed back with its message, and nothing is cached or put in the
        // session.
        if (loginResponseDto.getCode() != 0) {
            authResponseDto.setCode(loginResponseDto.getCode());
            authResponseDto.setMessage(loginResponseDto.getMessage());
            return authResponseDto;
        }
        clientUserDetailsRedisRepository.setInfo(loginResponseDto.getUserId(), loginResponseDto.getUserInfo());
        // The id is kept in the session so that logoutUser can tell which cached entry to delete.
        httpSession.setAttribute("userId", loginResponseDto.getUserId());
        authResponseDto.setAccessToken(loginResponseDto.getAccessToken());
        authResponseDto.setUserId(loginResponseDto.getUserId());
        return authResponseDto;
    }

    @Override public Set<String> getUserRoles(Long userId) {
        UserDetailsDto info = clientUserDetailsRedisRepository.getInfo(userId);
        // Null means no details are cached for the id; it does not mean an empty role set.
        return info == null ? null : info.getRoles();
    }

    @Override public Set<String> getUserPermissions(Long userId) {
        UserDetailsDto info = clientUserDetailsRedisRepository.getInfo(userId);
        return info == null ? null : info.getPermissions();
    }

    @Override public void logoutUser() {
        Long userId = (Long) httpSession.getAttribute("userId");
        if (userId != null) {
            clientUserDetailsRedisRepository.deleteKey(userId);
        }
        // The session is invalidated even when it held no user id.
        httpSession.invalidate();
    }

    @Override public UidAtPairDto getUidAtPair(Cookie[] cookies) {
        UidAtPairDto uidAtPairDto = new UidAtPairDto();
        if (cookies == null) {
            return uidAtPairDto;
        }
        for (Cookie cookie : cookies) {
            // oms_uid is kept only when it is all digits, so an empty or signed value is ignored.
            // A digit string too long for a long makes parseLong throw. When a cookie name
            // repeats, the last one wins.
            if (cookie.getName().equals("oms_uid") && NumberUtils.isDigits(cookie.getValue())) {
                uidAtPairDto.setUserId(Long.parseLong(cookie.getValue()));
            }
            if (cookie.getName().equals("oms_at")) {
                uidAtPairDto.setAccessToken(cookie.getValue());
            }
        }
        return uidAtPairDto;
    }
}
