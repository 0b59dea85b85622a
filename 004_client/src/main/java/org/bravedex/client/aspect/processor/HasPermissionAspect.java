/*
 * Wraps each method annotated with HasPermission and runs it only for an authorized user holding
 * at least one permission that is included and not excluded. The request, the response, the user's
 * permission names and the authorization check all come from the util service, and the user id and
 * token pair is read from the request cookies. A rejected call never runs: the response gets 401
 * when the user is not authorized, or 403 when no permission matches.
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
import org.bravedex.client.dto.response.UidAtPairDto;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class HasPermissionAspect {

    private static final Logger log = LoggerFactory.getLogger(HasPermissionAspect.class);

    @Autowired
    private OmsClientUtilService omsClientUtilService;

    @Around(value = "@annotation(hasPermission)")
    public Object processRequest(ProceedingJoinPoint pjp, HasPermission hasPermission) throws Throwable {
        HttpServletRequest request = omsClientUtilService.getRequestInContext();
        HttpServletResponse response = omsClientUtilService.getResponseInContext();

        UidAtPairDto uidAtPair = omsClientUtilService.getUidAtPair(request.getCookies());

        if (omsClientUtilService.isAuthorized(uidAtPair)) {
            // The arrays are read by the attribute name include; permissions is declared as its
            // alias through @AliasFor.
            Map<String, Object> annotationAttributes = AnnotationUtils.getAnnotationAttributes(hasPermission);
            Set<UserPermission> allPermissions = getPermissionSet(UserPermission.values());
            Set<UserPermission> includePermissions = getPermissionSet((UserPermission[])
                    annotationAttributes.get("include"));
            // An annotation with no include values accepts any permission, so the full enum set
            // stands in here; exclude is still applied afterwards.
            if (includePermissions.isEmpty()) includePermissions = allPermissions;
            Set<UserPermission> excludePermissions = getPermissionSet((UserPermission[])
                    annotationAttributes.get("exclude"));

            log.info("User with user id {} is authenticated.", uidAtPair.getUserId());
            Set<String> userPermissions = omsClientUtilService.getUserPermissions(uidAtPair.getUserId());
            for (String permission : userPermissions) {
                // Names that are not UserPermission constants become null through EnumUtils and
                // never match either set. Example: include is empty, exclude is {A}, and the user
                // holds A and B. A fails on exclude, but B is in the full set, so the method
                // proceeds.
                if (includePermissions.contains(EnumUtils.getEnum(UserPermission.class, permission))
                        && !excludePermissions.contains(EnumUtils.getEnum(UserPermission.class, permission))) {
                    log.info("User {} authenticated with permission {}.", uidAtPair.getUserId(), permission);
                    return pjp.proceed();
                }
            }
            log.info("User with userID {} does not have any of permissions in {} and not in {}",
                    uidAtPair.getUserId(), includePermissions, excludePermissions);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);

        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }

        // This line is reached only after a 401 or 403 status has been set. Callers then receive
        // null instead of the method's return value.
        return null;
    }

    private Set<UserPermission> getPermissionSet(UserPermission[] userPermissions) {
        return Arrays.stream(userPermissions).collect(Collectors.toSet());
    }
}
