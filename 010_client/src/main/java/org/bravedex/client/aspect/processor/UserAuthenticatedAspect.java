/*
 * Guards methods annotated with UserAuthenticated by asking OmsClientUtilService whether the
 * request is authorized under any of the annotation's accepted auth types, getting back a flag and
 * the auth type that applied. An authorized call proceeds. When that type is ADMIN_SESSION, a mock
 * admin flag is placed in the SLF4J MDC for the duration of the call and removed in the finally
 * block, whether the call returns, throws or is denied. An unauthorized call gets 401 and returns
 * null without running the method.
 */
package org.bravedex.client.aspect.processor;

import static java.lang.Boolean.TRUE;
import static org.bravedex.client.constants.CommonConstants.OMS_MOCK_ADMIN_SESSION;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.bravedex.client.aspect.annotation.UserAuthenticated;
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
    public Object processRequest(ProceedingJoinPoint pjp, UserAuthenticated userAuthenticated) throws Throwable {
        Pair<Boolean, UserAuthType> userAuthorized = omsClientUtilService.isUserAuthorized(userAuthenticated.authType());
        try {
            if (userAuthorized.getLeft()) {
                checkAdminSession(userAuthorized.getRight(), true);
                return pjp.proceed();
            }
            HttpServletResponse response = omsClientUtilService.getResponseInContext();
            response.setStatus(401);
            // Only when OMS_SESSION is among the accepted types does the 401 also carry the SSO
            // redirect in an exposed Location header.
            if(ArrayUtils.contains(userAuthenticated.authType(), UserAuthType.OMS_SESSION)){
                response.setHeader("Location", ssoUrl);
                response.addHeader("Access-Control-Expose-Headers", "Location");
                response.setStatus(401);
            }
        } finally {
            checkAdminSession(userAuthorized.getRight(),false);
        }
        return null;
    }

    /**
     * MDC is thread-local, so the flag is visible to code running on this thread during
     * pjp.proceed(); any auth type other than ADMIN_SESSION leaves the MDC untouched.
     */
    private void checkAdminSession(UserAuthType authType, boolean enable){
        if(UserAuthType.ADMIN_SESSION.equals(authType)){
            if(enable){
                log.info("Mock admin session requirement found, setting context accordingly");
                MDC.put(OMS_MOCK_ADMIN_SESSION, TRUE.toString());
            } else {
                log.info("Removing mock admin session from the context");
                MDC.remove(OMS_MOCK_ADMIN_SESSION);
            }

        }
    }
}
