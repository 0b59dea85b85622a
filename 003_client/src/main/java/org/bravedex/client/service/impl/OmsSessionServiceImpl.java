/*
 * Resolves the current caller's session and can invalidate it. getSession first works from the
 * servlet request: the cookies give a user id and token pair, and if that pair is authorized the
 * user details are read from the Redis repository. When no details are found, it returns an empty
 * session and sets 401 on the response. If building the session throws IllegalStateException,
 * which the log treats as a missing servlet context, the MDC flag set by MockSessionAspect yields
 * a fixed system session instead. invalidateSession deletes the user's stored details.
 */
package org.bravedex.client.service.impl;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bravedex.client.constants.CommonConstants;
import org.bravedex.client.dto.response.OmsSession;
import org.bravedex.client.dto.response.UidAtPairDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.service.OmsClientUtilService;
import org.bravedex.client.service.OmsSessionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class OmsSessionServiceImpl implements OmsSessionService {

    private static final Logger log = LoggerFactory.getLogger(OmsSessionServiceImpl.class);

    @Autowired
    ClientUserDetailsRedisRepository clientUserDetailsRedisRepository;

    @Autowired
    OmsClientUtilService omsClientUtilService;

    @Override
    public OmsSession getSession() {
        try {
            return getOmsSession();
        } catch (IllegalStateException exception) {
            log.info("Http servlet context not found while accessing OMS session");
            // Only IllegalStateException reaches this fallback; other exceptions from
            // getOmsSession propagate unchanged.
            Optional<OmsSession> mockSession = checkForMockSession();
            if (mockSession.isPresent()) {
                log.info("Mock session request found");
                return mockSession.get();
            }
            log.error("Both Http servlet context and Mock Session context not found");
            // Rethrowing the same exception makes the outcome identical to having no fallback when
            // the flag is absent.
            throw exception;
        }
    }

    @Override
    public void invalidateSession() {
        // RequestContextHolder.currentRequestAttributes throws IllegalStateException when no
        // request is bound, and there is no mock fallback here, so invalidation works only inside
        // a request.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        UidAtPairDto uidAtPair = omsClientUtilService.getUidAtPair(request.getCookies());
        // Nothing is deleted unless the user id is present and the pair also passes isAuthorized.
        if (uidAtPair.getUserId() != null && omsClientUtilService.isAuthorized(uidAtPair)) {
            clientUserDetailsRedisRepository.deleteKey(uidAtPair.getUserId());
            log.info("Session invalidated successfully for user with id {}", uidAtPair.getUserId());
        }
    }

    private OmsSession getOmsSession() {
        HttpServletRequest request = omsClientUtilService.getRequestInContext();

        UidAtPairDto uidAtPair = omsClientUtilService.getUidAtPair(request.getCookies());

        // Unauthorized pairs skip the Redis lookup and take the same 401 path as a missing entry.
        UserDetailsDto userDetailsDto = omsClientUtilService.isAuthorized(uidAtPair)
                ? clientUserDetailsRedisRepository.getInfo(uidAtPair.getUserId())
                : null;

        // Created before the branch so callers always get a non-null session; on failure its id
        // and details stay unset.
        OmsSession omsSession = new OmsSession();

        if (userDetailsDto == null) {
            log.info("Session not found for user with id {}", uidAtPair.getUserId());
            HttpServletResponse response = omsClientUtilService.getResponseInContext();
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            log.info("Session found for user with id {}", uidAtPair.getUserId());
            omsSession.setId(uidAtPair.getUserId());
            omsSession.setSessionDetails(userDetailsDto);
        }

        return omsSession;
    }

    /**
     * Only the exact string "true" under the MDC key counts. An absent key or any other value
     * gives an empty Optional.
     */
    private Optional<OmsSession> checkForMockSession() {
        if (Boolean.TRUE.toString().equals(MDC.get(CommonConstants.OMS_MOCK_SESSION))) {
            OmsSession omsSession = new OmsSession();
            omsSession.setId(CommonConstants.MOCK_SESSION_USER_ID);
            UserDetailsDto userDetailsDto = new UserDetailsDto();
            userDetailsDto.setFirstName(CommonConstants.MOCK_SESSION_FIRST_NAME);
            userDetailsDto.setLastName(CommonConstants.MOCK_SESSION_LAST_NAME);
            userDetailsDto.setId(CommonConstants.MOCK_SESSION_USER_ID);
            userDetailsDto.setEmail(CommonConstants.MOCK_SESSION_EMAIL);
            userDetailsDto.setUsername(CommonConstants.MOCK_SESSION_FIRST_NAME);
            userDetailsDto.setPhoneNumber(CommonConstants.MOCK_SESSION_PHONE);
            userDetailsDto.setToken(CommonConstants.MOCK_SESSION_TOKEN);
            omsSession.setSessionDetails(userDetailsDto);
            return Optional.of(omsSession);
        }
        return Optional.empty();
    }
}
