/*
 * Builds the OmsSession for the current request from its access_token cookie, using
 * OmsClientUtilService to validate the token and Redis-cached user details to fill the session.
 * When the token fails, a mock admin session built from request headers is returned if the SLF4J
 * MDC entry oms_mock_admin_session is "true". Otherwise the response is set to 401 with a Location
 * header pointing at the configured SSO URL. When no servlet request is bound at all, an MDC entry
 * oms_mock_session of "true" yields a fixed system session instead.
 */
package org.bravedex.client.service.impl;

import java.util.Collections;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bravedex.client.constants.CommonConstants;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.response.OmsSession;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.redis.repo.ClientUserDetailsRedisRepository;
import org.bravedex.client.service.OmsAdminValidationService;
import org.bravedex.client.service.OmsClientUtilService;
import org.bravedex.client.service.OmsSessionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class OmsSessionServiceImpl implements OmsSessionService {
    private static final Logger log = LoggerFactory.getLogger(OmsSessionServiceImpl.class);
    @Autowired
    private ClientUserDetailsRedisRepository clientUserDetailsRedisRepository;
    @Autowired
    private OmsClientUtilService omsClientUtilService;
    @Autowired
    private OmsAdminValidationService omsAdminValidationService;
    /**
     * Redirect target written into the Location header of unauthorized responses.
     */
    @Value("${sso.redirect.url}")
    private String ssoUrl;

    @Override
    public OmsSession getSession() {
        try {
            return getOmsSession();
        } catch (IllegalStateException e) {
            log.info("Http servlet context not found while accessing OMS session");
            Optional<OmsSession> mockSession = checkForMockSession();
            if(mockSession.isPresent()) {
                log.info("Mock session request found");
                return mockSession.get();
            } else {
                log.error("Both Http servlet context and Mock Session context not found");
                throw e;
            }
        }
    }

    @Override
    public void invalidateSession() {
        // Only deletes the cached details for the cookie's token; it does not call
        // revokeAccessToken. Without a token cookie it does nothing.
        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
        String accessToken = omsClientUtilService.getAccessToken(request.getCookies());
        if(accessToken != null) {
            clientUserDetailsRedisRepository.deleteKey(accessToken);
            log.info("Session invalidated successfully");
        }
    }

    private OmsSession getOmsSession() {
        HttpServletRequest request = omsClientUtilService.getRequestInContext();
        String accessToken = omsClientUtilService.getAccessToken(request.getCookies());
        // isAuthorized also confirms or writes the Redis details for this token, so the getInfo
        // call below reads an entry it has just checked.
        boolean authorizedWithOmsSession = omsClientUtilService.isAuthorized(accessToken);
        OmsSession omsSession = new OmsSession();
        if (!authorizedWithOmsSession) {
            log.info("OMS session not found, checking mock admin session");
            Optional<OmsSession> mockAdminSession = checkForMockAdminSession();
            if(mockAdminSession.isPresent()) {
                log.info("Mock Admin session request found");
                return mockAdminSession.get();
            }
            // The returned session carries no id or details. Callers get the 401 status and the
            // Location header, which is listed in Access-Control-Expose-Headers so cross-origin
            // browser code can read it.
            HttpServletResponse response = omsClientUtilService.getResponseInContext();
            response.setHeader("Location", ssoUrl);
            response.addHeader("Access-Control-Expose-Headers", "Location");
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return omsSession;
        }

        UserDetailsDto userDetailsDto = clientUserDetailsRedisRepository.getInfo(accessToken);
        log.info("Session found for user {}", userDetailsDto.getEmail());
        omsSession.setId(userDetailsDto.getId());
        omsSession.setSessionDetails(userDetailsDto);
        return omsSession;
    }

    private Optional<OmsSession> checkForMockAdminSession() {
        // Enabled only when the MDC entry equals the string "true". The identity comes from the
        // admin request headers, and the token is formed as oms_s + "_" + c_uid.
        if(Boolean.TRUE.toString().equals(MDC.get("oms_mock_admin_session"))) {
            OmsSession omsSession = new OmsSession();
            HttpServletRequest request = omsClientUtilService.getRequestInContext();
            Long mockAdminUserId = getMockAdminUserId(request.getHeader("oms_s"), request.getHeader("c_uid"));
            omsSession.setId(mockAdminUserId);
            UserDetailsDto userDetailsDto = new UserDetailsDto();
            userDetailsDto.setFirstName(request.getHeader("oms_s"));
            userDetailsDto.setLastName(request.getHeader("c_uname"));
            userDetailsDto.setId(mockAdminUserId);
            userDetailsDto.setEmail(request.getHeader("c_uemail"));
            userDetailsDto.setUsername(request.getHeader("c_uname"));
            userDetailsDto.setPhoneNumber(request.getHeader("c_uphone"));
            userDetailsDto.setToken(request.getHeader("oms_s") + "_" + request.getHeader("c_uid"));
            omsSession.setSessionDetails(userDetailsDto);
            return Optional.of(omsSession);
        }
        return Optional.empty();
    }

    private Long getMockAdminUserId(String clientSource, String clientUserId) {
        Long clientIdPrefix = omsAdminValidationService.getClientIdPrefix(clientSource);
        // Joins the source's numeric prefix and the user id as text, parses the result and negates
        // it: prefix 12 and c_uid "345" give -12345. A non-numeric c_uid makes parseLong throw
        // NumberFormatException.
        return -1 * Long.parseLong(clientIdPrefix + clientUserId);
    }

    private Optional<OmsSession> checkForMockSession() {
        // A fixed system identity with the MOCK_AGENT role and empty permissions and zones, used
        // only when the MDC entry oms_mock_session equals "true".
        if(Boolean.TRUE.toString().equals(MDC.get("oms_mock_session"))) {
            OmsSession omsSession = new OmsSession();
            omsSession.setId(CommonConstants.MOCK_SESSION_USER_ID);
            UserDetailsDto userDetailsDto = new UserDetailsDto();
            userDetailsDto.setFirstName("OMS");
            userDetailsDto.setLastName("SYSTEM");
            userDetailsDto.setId(CommonConstants.MOCK_SESSION_USER_ID);
            userDetailsDto.setEmail("oms@mock-system.example");
            userDetailsDto.setUsername("OMS");
            userDetailsDto.setPhoneNumber("0000000000");
            userDetailsDto.setToken("mock_token");
            userDetailsDto.setRoles(Collections.singleton(UserRole.MOCK_AGENT.name()));
            userDetailsDto.setPermissions(Collections.emptySet());
            userDetailsDto.setZones(Collections.emptySet());
            omsSession.setSessionDetails(userDetailsDto);
            return Optional.of(omsSession);
        }
        return Optional.empty();
    }
}
