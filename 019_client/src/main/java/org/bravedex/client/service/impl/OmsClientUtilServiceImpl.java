/*
 * Keeps per-user login details in a Redis repository and checks later requests against them.
 * createOmsSession stores a successful login's user info under its user id, and isAuthorized
 * compares a request's access token with the token stored there. getUidAtPair reads the user id
 * and token from request cookies into the pair type that isAuthorized takes. Role and permission
 * lookups read the same stored record, and logout goes to the session service.
 */
package org.bravedex.client.service.impl;

import java.util.Set;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.math.NumberUtils;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.LoginResponseDto;
import org.bravedex.client.dto.response.UidAtPairDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.service.OmsClientUtilService;
import org.bravedex.client.service.OmsSessionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OmsClientUtilServiceImpl implements OmsClientUtilService {
    private static final Logger log = LoggerFactory.getLogger(OmsClientUtilServiceImpl.class);

    @Autowired
    private ClientUserDetailsRedisRepository clientUserDetailsRedisRepository;

    @Autowired
    private OmsSessionService omsSessionService;

    @Override
    public boolean isAuthorized(UidAtPairDto uidAtPairDto){

        // A missing cookie leaves a field null, so a partial pair is rejected before any Redis
        // lookup.
        if(uidAtPairDto.getAccessToken() == null || uidAtPairDto.getUserId() == null)
            return false;

        UserDetailsDto userDetails = clientUserDetailsRedisRepository.getInfo(uidAtPairDto.getUserId());

        if(userDetails == null){
            log.info("No details found for user {}", uidAtPairDto.getUserId());
            return false;
        }

        // The stored token must equal the cookie value exactly; any difference denies access.
        if(!userDetails.getToken().equals(uidAtPairDto.getAccessToken())){
            log.info("Invalid token for user id {}", uidAtPairDto.getUserId());
            return false;
        }

        return true;
    }

    @Override
    public AuthResponseDto createOmsSession(LoginResponseDto loginResponseDto){

        AuthResponseDto authResponseDto = new AuthResponseDto();

        // A code of 0 marks a successful login: only then is user info cached and the token
        // returned. Otherwise the failure code and message pass through with no token.
        if(loginResponseDto.getCode() == 0){
            clientUserDetailsRedisRepository.setInfo(loginResponseDto.getUserId(), loginResponseDto.getUserInfo());
            authResponseDto.setAccessToken(loginResponseDto.getAccessToken());
            authResponseDto.setUserId(loginResponseDto.getUserId());
        }else{
            authResponseDto.setCode(loginResponseDto.getCode());
            authResponseDto.setMessage(loginResponseDto.getMessage());
        }

        return authResponseDto;
    }

    @Override
    public Set<String> getUserRoles(Long userId){

        log.info("Fetching roles from redis for user {}", userId);
        UserDetailsDto userDetails = clientUserDetailsRedisRepository.getInfo(userId);

        // Returns null, not an empty set, when the user has no stored record, so callers must
        // check for null.
        return userDetails == null ? null : userDetails.getRoles();
    }

    @Override
    public Set<String> getUserPermissions(Long userId){

        log.info("Fetching permissions from redis for user {}", userId);
        UserDetailsDto userDetails = clientUserDetailsRedisRepository.getInfo(userId);

        return userDetails == null ? null : userDetails.getPermissions();
    }

    @Override
    public void logoutUser(){
        omsSessionService.invalidateSession();
    }

    @Override
    public UidAtPairDto getUidAtPair(Cookie[] cookies){
        UidAtPairDto uidAtPairDto = new UidAtPairDto();
        // a request without cookies yields an empty pair
        if(cookies == null)
            return uidAtPairDto;

        // If a name repeats, the last matching cookie wins, since each match overwrites the field.
        for(Cookie cookie : cookies){
            // isDigits keeps values such as "-5" or "abc" away from parseLong; such a cookie
            // leaves userId null.
            if(cookie.getName().equals("oms_uid") && NumberUtils.isDigits(cookie.getValue()))
                uidAtPairDto.setUserId(Long.parseLong(cookie.getValue()));

            if(cookie.getName().equals("oms_at"))
                uidAtPairDto.setAccessToken(cookie.getValue());
        }

        return uidAtPairDto;
    }
}
