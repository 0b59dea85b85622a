/*
 * After a method annotated with PostAuthenticate returns normally, reads a user id and access
 * token from its result. It writes them as the oms_uid and oms_at cookies that the guarding
 * aspects later read back, with getter names and cookie lifetime taken from the annotation. Any
 * failure is logged and swallowed, so the annotated method's result still reaches the caller, just
 * without cookies.
 */
package org.bravedex.client.aspect.processor;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.bravedex.client.aspect.annotation.PostAuthenticate;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class PostAuthenticateAspect {

  private static final Logger log = LoggerFactory.getLogger(PostAuthenticateAspect.class);

  @Autowired
  private OmsClientUtilService omsClientUtilService;

  @AfterReturning(value = "@annotation(postAuthenticate)", returning = "returnValue")
  public void processRequest(JoinPoint joinPoint, Object returnValue, PostAuthenticate postAuthenticate)
      throws Throwable {
    try {
      HttpServletResponse response = omsClientUtilService.getResponseInContext();
      HttpServletRequest request = omsClientUtilService.getRequestInContext();
      MethodSignature signature = (MethodSignature) joinPoint.getSignature();
      Method method = signature.getMethod();
      Class<?> returnType = method.getReturnType();

      // getDeclaredMethod finds only getters declared on the method's declared return type itself,
      // not inherited ones, and the id getter must return a Long or the cast fails into the catch
      // block.
      Method getUserId = returnType.getDeclaredMethod(postAuthenticate.uidMethod());
      Long userId = (Long) getUserId.invoke(returnType.cast(returnValue));
      Method getAccessToken = returnType.getDeclaredMethod(postAuthenticate.atMethod());
      String accessToken = (String) getAccessToken.invoke(returnType.cast(returnValue));

      String domain = request.getServerName().replaceAll("^(?![\\d.]+$).*\\.(?=.*\\.)", "");
      // A null id or a blank token writes no cookies at all.
      if (userId != null && StringUtils.isNotBlank(accessToken)) {
        List<Cookie> cookies = Arrays.asList(new Cookie("oms_uid", String.valueOf(userId)), new Cookie("oms_at", accessToken));
        cookies.forEach(cookie -> {
          cookie.setDomain(domain);
          cookie.setPath("/");
          cookie.setMaxAge(postAuthenticate.maxAuthDuration());
          cookie.setHttpOnly(true);
          cookie.setSecure(request.isSecure());
          response.addCookie(cookie);
        });
        log.info("Cookies {}, {} set successfully", "oms_uid", "oms_at");
      }
    } catch (Exception e) {
      log.error("Could not set uid and at in cookies", e);
    }
  }
}
