/*
 * After a method annotated with PostAuthenticate returns normally, reads a user id and an access
 * token from its return value by reflection. It writes them as two HttpOnly cookies scoped to the
 * parent domain of the request host. The getter names and cookie lifetime come from the
 * annotation, and the cookies are marked Secure only when the request itself was secure. Any
 * exception during this is logged and swallowed, so the caller still gets the original return
 * value.
 */
package org.bravedex.client.aspect.processor;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.bravedex.client.aspect.annotation.PostAuthenticate;
import org.bravedex.client.constants.CommonConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class PostAuthenticateAspect {

  private static final Logger log = LoggerFactory.getLogger(PostAuthenticateAspect.class);

  @AfterReturning(value = "@annotation(postAuthenticate)", returning = "returnValue")
  public void processRequest(final JoinPoint joinPoint, Object returnValue, PostAuthenticate postAuthenticate)
      throws Throwable {
    try {
      final HttpServletResponse response = ( (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes() )
          .getResponse();
      final HttpServletRequest request = ( (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes() )
          .getRequest();
      final MethodSignature signature = (MethodSignature) joinPoint.getSignature();
      final Method method = signature.getMethod();
      Class<?> returnType = method.getReturnType();
      // getDeclaredMethod only finds getters declared on the declared return type itself, not
      // inherited ones. A missing getter, or a user id that is not a Long, lands in the catch
      // block with no cookies set.
      final Method getUserId = returnType.getDeclaredMethod(postAuthenticate.uidMethod());
      Long userId = (Long) getUserId.invoke(returnType.cast(returnValue));
      final Method getAccessToken = returnType.getDeclaredMethod(postAuthenticate.atMethod());
      String accessToken = (String) getAccessToken.invoke(returnType.cast(returnValue));

      // Strip all labels but the last two from the host name
      final String domain = request.getServerName().replaceAll("^(?![\\d.]+$).*\\.(?=.*\\.)", "");
      if (userId != null && StringUtils.isNotBlank(accessToken)) {
        Arrays.asList(new Cookie(CommonConstants.UID_KEY, String.valueOf(userId)),
            new Cookie(CommonConstants.AT_KEY, accessToken))
            .forEach(cookie -> {
              cookie.setDomain(domain);
              cookie.setPath(CommonConstants.DEFAULT_PATH);
              cookie.setMaxAge(postAuthenticate.maxAuthDuration());
              cookie.setHttpOnly(true);
              cookie.setSecure(request.isSecure());
              response.addCookie(cookie);
            });
        log.info("Cookies {}, {} set successfully", CommonConstants.UID_KEY, CommonConstants.AT_KEY);
      }
    } catch (Exception e) {
      log.error("Could not set uid and at in cookies", e);
    }

  }

}
