/*
 * Reads the caller's login session from the current request. getUidAtPair pulls the user id and
 * access token from the oms_uid and oms_at cookies, and isAuthorized checks that token against the
 * details cached in Redis for that id. getSession returns those details, or an empty session with
 * a 401 status; invalidateSession deletes the Redis entry only when the pair is valid. Both read
 * the request from RequestContextHolder, so they work only on a thread bound to a servlet request.
 */
package org.bravedex.client.service.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bravedex.client.dto.response.OmsSession;
import org.bravedex.client.dto.response.UidAtPairDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.service.OmsClientUtilService;
import org.bravedex.client.service.OmsSessionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @link org.bravedex.client.service.OmsSessionService
 */

@Service
public class OmsSessionServiceImpl implements OmsSessionService {

    private static final Logger log = LoggerFactory.getLogger(OmsSessionServiceImpl.class);

    @Autowired
    ClientUserDetailsRedisRepository clientUserDetailsRedisRepository;
    @Autowired
    OmsClientUtilService omsClientUtilService;

    /**
     * From the request's cookies, extracts the user ID and access token,
     * retrieves the corresponding user information from REDIS,
     * and returns it as an OmsSession object.
     * @return
     */
    @Override
    public OmsSession getSession() {
        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
        UidAtPairDto uidAtPairDto = omsClientUtilService.getUidAtPair(request.getCookies());
        // Redis is read again after isAuthorized's own lookup; bad cookies and a vanished entry
        // both leave null and take the unauthorized branch.
        UserDetailsDto userDetailsDto = omsClientUtilService.isAuthorized(uidAtPairDto) ? clientUserDetailsRedisRepository.getInfo(uidAtPairDto.getUserId()) : null;
        OmsSession omsSession = new OmsSession();
        if (userDetailsDto == null) {
            // The user id is null here when the oms_uid cookie was missing or blank.
            log.info("Session not found for user with id {}", uidAtPairDto.getUserId());
            HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
            // The status is set on the live response, yet an empty OmsSession with no id or
            // details is still returned, so callers must check it.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return omsSession;
        }
        log.info("Session found for user with id {}", uidAtPairDto.getUserId());
        // The id comes from the cookie, which isAuthorized has matched to the cached token.
        omsSession.setId(uidAtPairDto.getUserId());
        omsSession.setSessionDetails(userDetailsDto);
        return omsSession;
    }

    /**
     * This method invalidates the user's login session and removes the associated cached data from REDIS.
     */
    @Override
    public void invalidateSession() {
        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
        UidAtPairDto uidAtPairDto = omsClientUtilService.getUidAtPair(request.getCookies());
        if (omsClientUtilService.isAuthorized(uidAtPairDto)) {
            // Only the Redis entry is removed and the cookies stay, but later checks fail because
            // isAuthorized then finds no details.
            clientUserDetailsRedisRepository.deleteKey(uidAtPairDto.getUserId());
            log.info("Session invalidated successfully for user with id {}", uidAtPairDto.getUserId());
        }
    }

}
