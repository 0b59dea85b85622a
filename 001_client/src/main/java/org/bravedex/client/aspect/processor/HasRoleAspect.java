/*
 * Wraps every method marked with HasRole. It pulls the user id and token pair from the request
 * cookies, asks OmsClientUtilService whether the pair is authorized, then loads that user's role
 * names. The method runs only if one of them equals the name of a role in the marker, and its
 * result is returned unchanged. In every other case the method is skipped, the response is set to
 * 401 and null is returned.
 */
package org.bravedex.client.aspect.processor;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.bravedex.client.aspect.annotation.HasRole;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.response.UidAtPairDto;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class HasRoleAspect {

  private static final Logger log = LoggerFactory.getLogger(HasRoleAspect.class);

  @Autowired
  private OmsClientUtilService omsClientUtilService;

  @Around("@annotation(hasRole)")
  public Object processRequest(ProceedingJoinPoint pjp,
                               HasRole hasRole) throws Throwable {

    UserRole[] roles = hasRole.roles();

    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
        .currentRequestAttributes()).getRequest();

    UidAtPairDto uidAtPair = omsClientUtilService.getUidAtPair(request.getCookies());

    if (omsClientUtilService.isAuthorized(uidAtPair)) {
      log.info("User authenticated.");

      // Roles are strings, so the check uses UserRole.name(); for example ADMIN matches only the
      // exact text ADMIN.
      Set<String> userRoles = omsClientUtilService.getUserRoles(uidAtPair.getUserId());

      for (UserRole role: roles) {
        if(userRoles.contains(role.name())) {
          log.info("User belongs to required role.");
          return pjp.proceed();
        }
      }
    }

    HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder
        .currentRequestAttributes()).getResponse();


    // The caller of the guarded method receives null instead of its value, with no exception
    // thrown.
    response.setStatus(401);
    return null;
  }
}
