/*
 * Guards methods annotated with HasPermission. Around each call it turns the current request's
 * cookies into a user id and token pair and checks that pair with isAuthorized. It then loads the
 * user's permission names and runs the method if any permission listed on the annotation is among
 * them. Otherwise it sets 401 for an unauthorized caller or 403 for a missing permission, and
 * returns null instead of calling the method. Request, response and user data all come through
 * OmsClientUtilService.
 */
package org.bravedex.client.aspect.processor;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.bravedex.client.aspect.annotation.HasPermission;
import org.bravedex.client.dto.enums.UserPermission;
import org.bravedex.client.dto.response.UidAtPairDto;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class HasPermissionAspect {

    private static final Logger log = LoggerFactory.getLogger(HasPermissionAspect.class);

    @Autowired
    private OmsClientUtilService omsClientUtilService;

    @Around("@annotation(hasPermission)")
    public Object processRequest(ProceedingJoinPoint pjp, HasPermission hasPermission) throws Throwable {

        UserPermission[] permissions = hasPermission.permissions();

        HttpServletRequest request = omsClientUtilService.getRequestInContext();
        HttpServletResponse response = omsClientUtilService.getResponseInContext();

        UidAtPairDto uidAtPair = omsClientUtilService.getUidAtPair(request.getCookies());

        if (omsClientUtilService.isAuthorized(uidAtPair)) {

            log.info("User with user id {} is authenticated.", uidAtPair.getUserId());

            Set<String> userPermissions = omsClientUtilService.getUserPermissions(uidAtPair.getUserId());

            // One match is enough: with permissions {A, B} and a user holding only B, the loop
            // skips A, finds B and proceeds. An empty permissions array falls straight through to
            // 403.
            for (UserPermission permission : permissions) {

                // The check compares enum constant names with the stored permission strings, so
                // the stored value must equal the name exactly.
                if (userPermissions.contains(permission.name())) {

                    log.info("User {} authenticated with permission {}.",
                            uidAtPair.getUserId(), permission.name());

                    return pjp.proceed();
                }
            }

            log.info("User with userID {} does not have any of permissions {}", uidAtPair.getUserId(), permissions);

            response.setStatus(HttpServletResponse.SC_FORBIDDEN);

        } else response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

        // Reached only after the status is set to 401 or 403, and the target method is not invoked
        // on this path.
        return null;
    }
}
