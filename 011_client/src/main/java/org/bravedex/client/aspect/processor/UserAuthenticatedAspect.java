/*
 * Guards methods annotated with UserAuthenticated by asking the util service whether the caller
 * passes any of the annotation's accepted auth types; the service returns a pass flag paired with
 * the matched type. On success the call proceeds, and when the matched type is ADMIN_SESSION a
 * flag is put into the logging MDC for the duration of the call. On failure it sets 401 and
 * returns null without running the method. The finally block clears that flag on every exit path,
 * including exceptions thrown by the method.
 */
package org.bravedex.client.aspect.processor;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.bravedex.client.aspect.annotation.UserAuthenticated;
import org.bravedex.client.constants.CommonConstants;
import org.bravedex.client.dto.enums.UserAuthType;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class UserAuthenticatedAspect {

    private static final Logger log = LoggerFactory.getLogger(UserAuthenticatedAspect.class);

    @Autowired
    private OmsClientUtilService omsClientUtilService;

    @Value("${sso.redirect.url}")
    private String ssoUrl;

    @Around("@annotation(userAuthenticated)")
    public Object processRequest(final ProceedingJoinPoint pjp, final UserAuthenticated userAuthenticated) throws Throwable {

        final Pair<Boolean, UserAuthType> userAuthorized = omsClientUtilService.isUserAuthorized(userAuthenticated.authType());
        try {
            if (userAuthorized.getLeft()){
                checkAdminSession(userAuthorized.getRight(), true);
                return pjp.proceed();
            } else {
                HttpServletResponse response = omsClientUtilService.getResponseInContext();
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                // The SSO Location header is added only when OMS_SESSION is among the accepted
                // auth types; other failures get a bare 401.
                if(ArrayUtils.contains(userAuthenticated.authType(), UserAuthType.OMS_SESSION)){
                    response.setHeader("Location", ssoUrl);
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                }
                return null;
            }
        } finally {
            // Runs after both branches and after any thrown exception; MDC values are per thread,
            // so without this the flag would remain on the thread after this call.
            checkAdminSession(userAuthorized.getRight(), false);
        }
    }

    /**
     * Has no effect unless authType is ADMIN_SESSION, so the finally block may call it for any
     * outcome.
     */
    private void checkAdminSession(UserAuthType authType, boolean enable) {
        if(UserAuthType.ADMIN_SESSION.equals(authType)){
            if(enable){
                log.info("Mock admin session requirement found, setting context accordingly");
                MDC.put(CommonConstants.OMS_MOCK_ADMIN_SESSION, Boolean.TRUE.toString());
            } else {
                log.info("Removing mock admin session from the context");
                MDC.remove(CommonConstants.OMS_MOCK_ADMIN_SESSION);
            }

        }
    }

}
