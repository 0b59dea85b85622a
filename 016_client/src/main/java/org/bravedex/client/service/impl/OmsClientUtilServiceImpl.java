/*
 * Implements the shared session helpers over a store of user details keyed by user id.
 * createOmsSession fills the store from login replies. Later requests carry oms_uid and oms_at
 * cookies, which getUidAtPair parses and isAuthorized checks against the stored token, and roles
 * and permissions come from the same entry. isUserAuthorized tries authentication types in order,
 * using that cookie check or a header token passed to an optional CryptoValidationService bean.
 */
package org.bravedex.client.service.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.bravedex.client.dto.enums.UserAuthType;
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

@Service
public class OmsClientUtilServiceImpl implements OmsClientUtilService {

  private static final Logger log = LoggerFactory.getLogger(OmsClientUtilServiceImpl.class);

  @Autowired
  private ClientUserDetailsRedisRepository clientUserDetailsRedisRepository;

  @Autowired
  private OmsSessionService omsSessionService;

  @Autowired
  private ApplicationContext applicationContext;

  @Override
  public boolean isAuthorized(UidAtPairDto uidAtPairDto) {
    if (uidAtPairDto.getAccessToken() != null && uidAtPairDto.getUserId() != null) {
      UserDetailsDto info = clientUserDetailsRedisRepository.getInfo(uidAtPairDto.getUserId());
      // An unknown user fails; a known one passes only when its stored token equals the presented
      // one byte for byte in UTF-8, compared with MessageDigest.isEqual.
      if (info == null) {
        log.info("No details found for user {}", uidAtPairDto.getUserId());
        return false;
      } else if (!MessageDigest.isEqual(info.getToken().getBytes(StandardCharsets.UTF_8),
          uidAtPairDto.getAccessToken().getBytes(StandardCharsets.UTF_8))) {
        log.info("Invalid token for user id {}", uidAtPairDto.getUserId());
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public AuthResponseDto createOmsSession(LoginResponseDto loginResponseDto) {
    AuthResponseDto authResponseDto = new AuthResponseDto();
    // Code 0 marks a successful login: the user's info is stored under its id and the id and token
    // are returned. Any other code copies only the code and message, so id and token stay null.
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
    UserDetailsDto info = clientUserDetailsRedisRepository.getInfo(userId);
    // Returns null when nothing is stored for the user; the aspects call this only after
    // isAuthorized has found an entry.
    return info == null ? null : info.getRoles();
  }

  @Override
  public Set<String> getUserPermissions(Long userId) {
    log.info("Fetching permissions from redis for user {}", userId);
    UserDetailsDto info = clientUserDetailsRedisRepository.getInfo(userId);
    return info == null ? null : info.getPermissions();
  }

  @Override
  public void logoutUser() {
    omsSessionService.invalidateSession();
  }

  @Override
  public UidAtPairDto getUidAtPair(Cookie[] cookies) {
    // Always returns a DTO, never null; absent or blank cookies leave its fields null, and a later
    // cookie of the same name overwrites an earlier one.
    UidAtPairDto uidAtPairDto = new UidAtPairDto();
    try {
      if (cookies != null) {
        for (Cookie cookie : cookies) {
          if (cookie.getName().equals("oms_uid") && StringUtils.isNotBlank(cookie.getValue())) {
            // A non-numeric uid throws, and the catch below ends the whole scan: cookies
            // oms_uid=abc then oms_at=t yield a pair with neither value, since oms_at is never
            // reached.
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

  @Override
  public boolean isUserAuthorized(UserAuthType[] userAuthTypes) {
    // Any-of: types are tried in array order and the loop stops at the first that succeeds; an
    // empty array returns false.
    boolean isAuthorized = false;
    for (UserAuthType userAuthType : userAuthTypes) {
      switch (userAuthType) {
          case OMS_SESSION:
            isAuthorized = isValidOmsSession();
            break;
          case SHA_AUTH:
            isAuthorized = isShaAuthorized();
            break;
          default:
            break;
      }
      if (isAuthorized) {
        break;
      }
    }
    return isAuthorized;
  }

  private boolean isValidOmsSession() {
    HttpServletRequest request = getRequestInContext();
    UidAtPairDto uidAtPair = getUidAtPair(request.getCookies());
    return isAuthorized(uidAtPair);
  }

  private boolean isShaAuthorized() {
    HttpServletRequest request = getRequestInContext();
    String shaAuthToken = request.getHeader("sha_auth_token");
    String tokenSource = request.getHeader("sha_source");

    // Both the sha_source and sha_auth_token headers must be present and non-empty.
    if (StringUtils.isEmpty(tokenSource) || StringUtils.isEmpty(shaAuthToken)) {
      return false;
    }
    try {
      // The validator bean is looked up at call time rather than injected, so the application
      // starts without one; a missing bean or any error thrown by the validator is logged and
      // denies access.
      CryptoValidationService cryptoValidationService = applicationContext.getBean(CryptoValidationService.class);
      return cryptoValidationService.isValidToken(tokenSource, shaAuthToken);
    } catch (Exception e) {
      log.error("Crypto validation service is not present");
      return false;
    }
  }

  @Override
  public HttpServletRequest getRequestInContext() {
    // Outside a request-handling thread, currentRequestAttributes throws IllegalStateException
    // instead of returning null.
    return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
  }

  @Override
  public HttpServletResponse getResponseInContext() {
    return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
  }
}
