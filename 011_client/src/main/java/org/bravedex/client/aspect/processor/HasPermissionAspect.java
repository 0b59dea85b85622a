/*
 * Guards methods annotated with HasPermission. Before the method runs, it reads the access token
 * from the current request's cookies and checks that the token is authorized. It then lets the
 * call proceed only if the user holds a permission in the annotation's include set and not in its
 * exclude set. A failed token check sets 401 with a Location header pointing to the SSO redirect
 * URL, and a failed permission check sets 403. In both failure cases the method body is skipped
 * and null is returned.
 */
package org.bravedex.client.aspect.processor;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.EnumUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.bravedex.client.aspect.annotation.HasPermission;
import org.bravedex.client.dto.enums.UserPermission;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class HasPermissionAspect {

    private static final Logger log = LoggerFactory.getLogger(HasPermissionAspect.class);

    @Autowired
    private OmsClientUtilService omsClientUtilService;

    @Value("${sso.redirect.url}")
    private String ssoUrl;

    @Around("@annotation(hasPermission)")
    public Object processRequest(final ProceedingJoinPoint pjp, final HasPermission hasPermission) throws Throwable {

        HttpServletRequest request = omsClientUtilService.getRequestInContext();
        HttpServletResponse response = omsClientUtilService.getResponseInContext();

        String accessToken = omsClientUtilService.getAccessToken(request.getCookies());

        if(omsClientUtilService.isAuthorized(accessToken)){
            // Get annotation parameters
            final Map<String, Object> annotationAttributes = AnnotationUtils.getAnnotationAttributes(hasPermission);

            // Get all Permissions
            final Set<UserPermission> allPermissions = getPermissionSet(UserPermission.values());

            // Get Permissions to be included
            Set<UserPermission> includePermissions = getPermissionSet((UserPermission[]) annotationAttributes.get("include"));
            // An empty include list means every UserPermission counts, so an annotation with only
            // exclude = {X} admits any user who holds some permission other than X.
            if(includePermissions.isEmpty())
                includePermissions = allPermissions;

            // Get Permissions to be excluded
            final Set<UserPermission> excludePermissions = getPermissionSet((UserPermission[]) annotationAttributes.get("exclude"));

            log.info("User is authenticated.");

            final Set<String> userPermissions = omsClientUtilService.getUserPermissions(accessToken);

            for (String permission : userPermissions) {
                // EnumUtils.getEnum yields null for a name that matches no UserPermission
                // constant; neither set holds null, so an unknown name is skipped rather than
                // matched.
                if (includePermissions.contains(EnumUtils.getEnum(UserPermission.class, permission)) && !excludePermissions.contains(EnumUtils.getEnum(UserPermission.class, permission))) {
                    log.info("User authenticated with permission {}.", permission);
                    // The first qualifying permission is enough, and the remaining ones are not
                    // checked.
                    return pjp.proceed();
                }
            }

            log.info("User with userID does not have any of permissions in {} and not in {}", includePermissions, excludePermissions);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);

        } else {
            response.setHeader("Location", ssoUrl);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }

        // Reached only when access is denied, so the caller gets null instead of the method's
        // result and the status set above decides the response.
        return null;
    }

    private Set<UserPermission> getPermissionSet(UserPermission[] userPermissions) {
        return Arrays.stream(userPermissions).collect(Collectors.toSet());
    }

}
