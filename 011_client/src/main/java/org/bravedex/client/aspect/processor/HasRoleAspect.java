package org.bravedex.client.aspect.processor;

import java.lang.reflect.Method;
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
import org.aspectj.lang.reflect.MethodSignature;
import org.bravedex.client.aspect.annotation.HasRole;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * Around advice for methods annotated with HasRole. It works like the permission check, but on
 * roles. With isDynamic set, it also stores the effective include and exclude roles under a key
 * made from the HTTP method and API path.
 */
@Aspect
@Component
public class HasRoleAspect {

    private static final Logger log = LoggerFactory.getLogger(HasRoleAspect.class);

    @Autowired
    private OmsClientUtilService omsClientUtilService;

    @Value("${sso.redirect.url}")
    private String ssoUrl;

    /**
     * The request attribute where Spring's HandlerMapping stores the matched URL pattern. Path
     * variables stay as placeholders, so every concrete URL of one endpoint yields the same key.
     */
    private static final String BEST_MATCHING_PATTERN_ATTRIBUTE = "org.springframework.web.servlet.HandlerMapping.bestMatchingPattern";

    @Around("@annotation(hasRole)")
    public Object processRequest(final ProceedingJoinPoint pjp, final HasRole hasRole) throws Throwable {

        HttpServletRequest request = omsClientUtilService.getRequestInContext();
        HttpServletResponse response = omsClientUtilService.getResponseInContext();

        String accessToken = omsClientUtilService.getAccessToken(request.getCookies());

        if(omsClientUtilService.isAuthorized(accessToken)){
            // Get annotation parameters
            final Map<String, Object> annotationAttributes = AnnotationUtils.getAnnotationAttributes(hasRole);

            // Get all Roles
            final Set<UserRole> allRoles = getRoleSet(UserRole.values());

            // Get Roles to be included
            Set<UserRole> includeRoles = getRoleSet((UserRole[]) annotationAttributes.get("include"));
            // An empty include list becomes every UserRole. When isDynamic is set, this expanded
            // set is what gets stored.
            if(includeRoles.isEmpty())
                includeRoles = allRoles;

            // Get Roles to be excluded
            final Set<UserRole> excludeRoles = getRoleSet((UserRole[]) annotationAttributes.get("exclude"));

            // Check if dynamic roles are enabled
            final boolean isDynamic = (Boolean) annotationAttributes.get("isDynamic");
            // The roles are stored before the user's roles are checked. They are therefore written
            // even when the request is rejected or the user has no roles.
            if(isDynamic) {
                // Get API path
                final MethodSignature signature = (MethodSignature) pjp.getSignature();
                final Method method = signature.getMethod();

                // Construct redis key
                final String redisKey = request.getMethod() + getApiPath(request, method);

                // Set new dynamic roles
                setDynamicRoles(redisKey, includeRoles, excludeRoles);
            }

            final Set<String> userRoles = omsClientUtilService.getUserRoles(accessToken);

            for (String role : userRoles) {
                // A role string that names no UserRole constant maps to null and never matches.
                // The first matching role proceeds.
                if (includeRoles.contains(EnumUtils.getEnum(UserRole.class, role)) && !excludeRoles.contains(EnumUtils.getEnum(UserRole.class, role))) {
                    log.info("User authenticated with role {}", role);
                    return pjp.proceed();
                }
            }

            log.info("User with userID does not satisfy roles in {} and not in {}", includeRoles, excludeRoles);
            // On denial the target is not invoked and null is returned.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } else {
            response.setHeader("Location", ssoUrl);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }

        return null;
    }

    /**
     * Extracts the API path for the given request.
     *
     * The method first checks if the request has a 'bestMatchingPattern' attribute set
     * by Spring's HandlerMapping. If found, it returns this pattern as the API path.
     * If not found, it falls back to constructing the API path from the method and class-level annotations.
     *
     * @param request The HttpServletRequest object from which the API path is to be extracted.
     * @param method The Method object representing the target method being invoked.
     * @return The API path for the given request.
     */
    private String getApiPath(HttpServletRequest request, Method method) {
        Object bestMatchingPattern = request.getAttribute(BEST_MATCHING_PATTERN_ATTRIBUTE);
        // The instanceof check also covers an absent attribute (null), which falls back to
        // building the path from the method's annotations.
        if (bestMatchingPattern instanceof String) {
            log.debug("Best matching pattern found from request attributes: {}", bestMatchingPattern);
            return (String) bestMatchingPattern;
        } else {
            String apiPathFromMethod = omsClientUtilService.getApiPath(method);
            log.debug("API path constructed from method and class annotations: {}", apiPathFromMethod);
            return apiPathFromMethod;
        }
    }


    private void setDynamicRoles(String redisKey, Set<UserRole> includeRoles, Set<UserRole> excludeRoles) {
        omsClientUtilService.setDynamicRoleValue(redisKey, includeRoles, excludeRoles);
    }

    private Set<UserRole> getRoleSet(UserRole[] userRoles) {
        return Arrays.stream(userRoles).collect(Collectors.toSet());
    }

}
