/*
 * An around-advice gate for methods annotated with HasRole that decides from the request's cookie
 * identity and the user's roles whether the call proceeds. It gets the current request and
 * response from the util service and answers 401 when the cookie check fails. Otherwise it builds
 * the include and exclude role sets from the annotation and, when the annotation is dynamic, hands
 * them to the service under a route key. The call proceeds on the first user role that is included
 * and not excluded; otherwise it answers 403.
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
import org.bravedex.client.dto.response.UidAtPairDto;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The Class HasRoleAspect.
 *
 */
@Aspect
@Component
public class HasRoleAspect {

  /** The Constant log. */
  private final static Logger log = LoggerFactory.getLogger(HasRoleAspect.class);
  
  private static final String FORWARD_SLASH = "/";
  
  /** The oms client util service. */
  @Autowired
  private OmsClientUtilService omsClientUtilService;
  
  /**
   * Spring MVC's request attribute holding the route template that matched the current request.
   */
  private static final String BEST_MATCHING_PATTERN_ATTRIBUTE = "org.springframework.web.servlet.HandlerMapping.bestMatchingPattern";
  
  /**
   * Process request.
   *
   * @param pjp the pjp
   * @param hasRole the has role
   * @return the object
   * @throws Throwable the throwable
   */
  @Around("@annotation(hasRole)")
  public Object processRequest(ProceedingJoinPoint pjp, HasRole hasRole) throws Throwable {
    HttpServletRequest request = omsClientUtilService.getRequestInContext();
    HttpServletResponse response = omsClientUtilService.getResponseInContext();
    
    UidAtPairDto uidAtPair = omsClientUtilService.getUidAtPair(request.getCookies());
    
    //Passed uid at pair check from Request cookie 
    if (omsClientUtilService.isAuthorized(uidAtPair)) {
      // Reads include, exclude and isDynamic by name, so the annotation must declare attributes
      // with exactly these names and types.
      Map<String, Object> annotationAttributes = AnnotationUtils.getAnnotationAttributes(hasRole);
      Set<UserRole> allRoles = getRoleSet(UserRole.values());
      Set<UserRole> includeRoles = getRoleSet((UserRole[]) annotationAttributes.get("include"));
      // An empty include list means every role is allowed, so only the exclude list narrows
      // access.
      if (includeRoles.isEmpty()) {
        includeRoles = allRoles;
      }
      Set<UserRole> excludeRoles = getRoleSet((UserRole[]) annotationAttributes.get("exclude"));
  
  
      boolean isDynamic = (boolean) annotationAttributes.get("isDynamic");
      if (isDynamic) {
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Method method = signature.getMethod();
        
        // The HTTP method is prepended with no separator, so a GET on the template /orders/{id}
        // gives the key GET/orders/{id}.
        String apiPath = request.getMethod() + getApiPath(request, method);
        
        boolean dynamicRolesSet = setDynamicRoles(apiPath, includeRoles, excludeRoles);
        // When the service reports false for the route key, it is retried with the full method
        // signature string as the key.
        if (!dynamicRolesSet) {
          // Fall back to the method signature as key
          setDynamicRoles(method.toString(), includeRoles, excludeRoles);
        }
      }
      log.info("User with userID {} is authenticated.",  uidAtPair.getUserId());
  
      Set<String> userRoles = omsClientUtilService.getUserRoles(uidAtPair.getUserId());
      for (String role : userRoles) {
        // A role name with no matching UserRole constant maps to null; neither set can hold null,
        // since both are built from enum constants, so such roles never grant access.
        if (includeRoles.contains(EnumUtils.getEnum(UserRole.class, role))
            && !excludeRoles.contains(EnumUtils.getEnum(UserRole.class, role))) {
          log.info("User {} authenticated with role {}", uidAtPair.getUserId(), role);
          return pjp.proceed();
        }
      }
      log.info("User with userID {} does not satisfy roles in {} and not in {}",
          uidAtPair.getUserId(), includeRoles, excludeRoles);
      // The target is not invoked; the advice returns null with only the status set on the
      // response.
      response.setStatus(HttpStatus.FORBIDDEN.value());
    } else {
      response.setStatus(HttpStatus.UNAUTHORIZED.value());
    }
    return null;
  }

  private String getApiPath(HttpServletRequest request, Method method) {
    // Prefers the template Spring matched for this request; without it, the path is rebuilt from
    // RequestMapping annotations.
    Object bestMatchingPattern = request.getAttribute(BEST_MATCHING_PATTERN_ATTRIBUTE);
    if(bestMatchingPattern != null && bestMatchingPattern instanceof String) {
        log.debug("Best matching pattern found from request attributes: {}", bestMatchingPattern);
        return (String)bestMatchingPattern;
    }
    String apiPath = getApiPath(method);
    log.debug("API path constructed from method and class annotations: {}", apiPath);
    return apiPath;
  }
  
    /**
     * Joins the class-level and method-level paths, adding a leading slash to each when it is
     * missing. The class path loses one trailing slash so the join has no double slash. For class
     * path orders/ and method path {id}, this gives /orders then /orders/{id}. An absent or empty
     * mapping adds nothing, so the result can be an empty string.
     */
    private String getApiPath(Method method) {
        String apiPath = "";
        Class<?> clazz = method.getDeclaringClass();

        RequestMapping classRequestMapping = 
                AnnotationUtils.getAnnotation(clazz, RequestMapping.class);
        String classApiPath = getPathFromRequestMapping(classRequestMapping);
        if (!classApiPath.isEmpty()) {
            if (!classApiPath.startsWith(FORWARD_SLASH)) {
                apiPath += FORWARD_SLASH;
            }
            if (classApiPath.endsWith(FORWARD_SLASH)) {
                apiPath += classApiPath.substring(0,
                        classApiPath.lastIndexOf(FORWARD_SLASH));
            } else {
                apiPath += classApiPath;
            }
        }

        RequestMapping methodRequestMapping = AnnotatedElementUtils
                .getMergedAnnotation(method, RequestMapping.class);

        String methodApiPath = getPathFromRequestMapping(methodRequestMapping);
        if (!methodApiPath.isEmpty()) {
            if (!methodApiPath.startsWith(FORWARD_SLASH)) {
                apiPath += FORWARD_SLASH + methodApiPath;
            } else {
                apiPath += methodApiPath;
            }
        }
        return apiPath;
    }
  
    /**
     * Only the first declared path is used, and a missing annotation or an empty path array gives
     * an empty string.
     */
    private String getPathFromRequestMapping(RequestMapping classRequestMapping) {
        if (classRequestMapping != null) {
            String[] path = classRequestMapping.path();
            if(path.length > 0) {
                return path[0];
            }
            }
        return "";
    }

  private boolean setDynamicRoles(String redisKey, Set<UserRole> includeRoles,
      Set<UserRole> excludeRoles) {
    // The boolean from the service decides whether the caller retries with the fallback key.
    return omsClientUtilService.setDynamicRoleValue(redisKey, includeRoles, excludeRoles);
  }

  private Set<UserRole> getRoleSet(UserRole[] userRoles) {
    return Arrays.stream(userRoles).collect(Collectors.toSet());
  }
}
