/*
 * Guards methods annotated with HasRole using an authorized access token cookie plus at least one
 * user role that is in the include set and not in the exclude set. A caller who passes both checks
 * runs the method. Otherwise the response gets 403, or 401 with a Location header to the SSO URL
 * when the token is not authorized. When the annotation's isDynamic flag is set, the include and
 * exclude sets from the annotation are first handed to OmsClientUtilService under a key built from
 * the HTTP method and the endpoint's path. Path resolution prefers the pattern Spring MVC recorded
 * on the request and falls back to one built from the method's annotations.
 */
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
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Aspect
@Component
public class HasRoleAspect {
    private static final Logger log = LoggerFactory.getLogger(HasRoleAspect.class);
    @Autowired
    private OmsClientUtilService omsClientUtilService;
    @Value("${sso.redirect.url}")
    private String ssoUrl;
    /**
     * Request attribute under which Spring MVC's HandlerMapping stores the mapping pattern that
     * matched, which is a template with placeholders rather than the concrete URI, so every id
     * hitting one endpoint yields the same path.
     */
    private static final String BEST_MATCHING_PATTERN_ATTRIBUTE =
            "org.springframework.web.servlet.HandlerMapping.bestMatchingPattern";

    @Around("@annotation(hasRole)")
    public Object processRequest(ProceedingJoinPoint pjp, HasRole hasRole) throws Throwable {
        HttpServletRequest request = omsClientUtilService.getRequestInContext();
        HttpServletResponse response = omsClientUtilService.getResponseInContext();
        String accessToken = omsClientUtilService.getAccessToken(request.getCookies());
        if (omsClientUtilService.isAuthorized(accessToken)) {
            Map<String, Object> annotationAttributes = AnnotationUtils.getAnnotationAttributes(hasRole);
            Set<UserRole> allRoles = getRoleSet(UserRole.values());
            Set<UserRole> includeRoles = getRoleSet((UserRole[]) annotationAttributes.get("include"));
            // Empty include means all UserRole constants are accepted, before exclusions are
            // applied.
            if (includeRoles.isEmpty()) {
                includeRoles = allRoles;
            }
            Set<UserRole> excludeRoles = getRoleSet((UserRole[]) annotationAttributes.get("exclude"));
            boolean isDynamic = (boolean) annotationAttributes.get("isDynamic");
            if (isDynamic) {
                MethodSignature signature = (MethodSignature) pjp.getSignature();
                Method method = signature.getMethod();
                // prefix the HTTP method to the API path
                String apiPath = request.getMethod() + getApiPath(request, method);
                // The concatenation has no separator, so a GET matched by /orders/{id} gives the
                // key GET/orders/{id}; it is passed along with the sets resolved from the
                // annotation before the user's roles are checked.
                setDynamicRoles(apiPath, includeRoles, excludeRoles);
            }
            Set<String> userRoles = omsClientUtilService.getUserRoles(accessToken);
            String userEmail = omsClientUtilService.getUserDetails(accessToken).map(UserDetailsDto::getEmail)
                    .orElse(null);
            // if user have any one of the role from include role and does not have role in exclude role allow access
            if (!CollectionUtils.isEmpty(userRoles)) {
                for (String role : userRoles) {
                    // Role names matching no UserRole constant become null via EnumUtils.getEnum
                    // and never match; the first qualifying role lets the call proceed.
                    if (includeRoles.contains(EnumUtils.getEnum(UserRole.class, role)) && !excludeRoles.contains(EnumUtils.getEnum(UserRole.class, role))) {
                        log.info("User {} authenticated with role {}", userEmail, role);
                        return pjp.proceed();
                    }
                }
            }
            log.info("User {} does not satisfy roles in {} and not in {}", userEmail, includeRoles, excludeRoles);
            response.setStatus(403);
        } else {
            response.setHeader("Location", ssoUrl);
            response.addHeader("Access-Control-Expose-Headers", "Location");
            response.setStatus(401);
        }
        // Reached only on denial; the caller receives null, and the status has already been
        // written on the response.
        return null;
    }

    /**
     * Returns the matched pattern when Spring set it as a String; when the attribute is absent, as
     * outside Spring MVC dispatch, it asks OmsClientUtilService to build the path from the method
     * and its class.
     */
    private String getApiPath(HttpServletRequest request, Method method) {
        Object bestMatchingPattern = request.getAttribute(BEST_MATCHING_PATTERN_ATTRIBUTE);
        if (bestMatchingPattern instanceof String) {
            log.debug("Best matching pattern found from request attributes: {}", bestMatchingPattern);
            return (String) bestMatchingPattern;
        }
        String apiPathFromMethod = omsClientUtilService.getApiPath(method);
        log.debug("API path constructed from method and class annotations: {}", apiPathFromMethod);
        return apiPathFromMethod;
    }

    private void setDynamicRoles(String redisKey, Set<UserRole> includeRoles, Set<UserRole> excludeRoles) {
        omsClientUtilService.setDynamicRoleValue(redisKey, includeRoles, excludeRoles);
    }

    private Set<UserRole> getRoleSet(UserRole[] userRoles) {
        return Arrays.stream(userRoles).collect(Collectors.toSet());
    }


}
