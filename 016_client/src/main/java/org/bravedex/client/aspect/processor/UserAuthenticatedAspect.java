/*
 * Lets a method annotated with UserAuthenticated run only when the current request passes at least
 * one of the annotation's authentication types, as decided by
 * OmsClientUtilService.isUserAuthorized. Otherwise the method is not invoked, the response gets
 * status 401 and the advice returns null in place of the method's result.
 */
package org.bravedex.client.aspect.processor;

import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.bravedex.client.aspect.annotation.UserAuthenticated;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class UserAuthenticatedAspect {
  private static final Logger log = LoggerFactory.getLogger(UserAuthenticatedAspect.class);

  @Autowired
  private OmsClientUtilService omsClientUtilService;

  @Around(value = "@annotation(userAuthenticated)")
  public Object processRequest(ProceedingJoinPoint pjp, UserAuthenticated userAuthenticated) throws Throwable {
    // With the annotation's default value, only the session cookie pair is checked.
    if (omsClientUtilService.isUserAuthorized(userAuthenticated.authType())) {
      return pjp.proceed();
    }
    HttpServletResponse response = omsClientUtilService.getResponseInContext();
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    return null;
  }
}
