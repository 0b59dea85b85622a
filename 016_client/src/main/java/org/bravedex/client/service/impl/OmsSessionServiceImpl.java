/*
 * Resolves the caller's OMS session from the current request's cookies. The util service turns the
 * cookies into a user-id/token pair and checks it, and the Redis repository holds the stored user
 * details. getSession fills the session from Redis, or sets 401 on the current response when
 * nothing is found. invalidateSession deletes the Redis entry only for an authorized pair. Both
 * methods read the request through RequestContextHolder, so they must run on a thread bound to an
 * HTTP request.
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
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class OmsSessionServiceImpl implements OmsSessionService {

  private static final Logger log = LoggerFactory.getLogger(OmsSessionServiceImpl.class);

  @Autowired ClientUserDetailsRedisRepository clientUserDetailsRedisRepository;

  @Autowired OmsClientUtilService omsClientUtilService;

  @Override
  public OmsSession getSession() {

    HttpServletRequest request =
        ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();

    // The servlet API returns null here when the request carries no cookies, and that null is
    // passed on as is.
    UidAtPairDto uidAtPair = omsClientUtilService.getUidAtPair(request.getCookies());

    // Redis is queried only after isAuthorized passes, so an unauthorized pair and a missing Redis
    // entry both give null and take the same 401 path.
    UserDetailsDto userDetailsDto =
        omsClientUtilService.isAuthorized(uidAtPair)
            ? clientUserDetailsRedisRepository.getInfo(uidAtPair.getUserId())
            : null;
    // Created before the branch and returned on failure too, so callers get an empty session with
    // no id rather than null.
    OmsSession omsSession = new OmsSession();
    if (userDetailsDto == null) {
      log.info("Session not found for user with id {}", uidAtPair.getUserId());
      HttpServletResponse response =
          ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
              .getResponse();
      // Only the status is set; the method still returns normally with the empty session.
      response.setStatus(HttpStatus.UNAUTHORIZED.value());
    } else {
      log.info("Session found for user with id {}", uidAtPair.getUserId());
      omsSession.setId(uidAtPair.getUserId());
      omsSession.setSessionDetails(userDetailsDto);
    }
    return omsSession;
  }

  @Override
  public void invalidateSession() {

    HttpServletRequest request =
        ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();

    UidAtPairDto uidAtPair = omsClientUtilService.getUidAtPair(request.getCookies());

    // The id is checked for null before authorization; if either check fails nothing is deleted or
    // logged, so the call is a silent no-op.
    if (uidAtPair.getUserId() != null && omsClientUtilService.isAuthorized(uidAtPair)) {
      clientUserDetailsRedisRepository.deleteKey(uidAtPair.getUserId());
      log.info("Session invalidated successfully for user with id {}", uidAtPair.getUserId());
    }
  }
}
