/*
 * After a marked method returns normally, turns its return value into two login cookies. It reads
 * the user id and access token by calling, through reflection, the getters named in configuration
 * on the class the marker gives. It then adds the UID_KEY and AT_KEY cookies to the current
 * response, scoped to the host's parent domain, the root path and the configured lifetime.
 * Exceptions are logged and not rethrown.
 */
package org.bravedex.client.aspect.processor;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.bravedex.client.aspect.annotation.PostAuthenticate;
import org.bravedex.client.constants.CommonConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class PostAuthenticateAspect {

  private static final Logger log = LoggerFactory.getLogger(PostAuthenticateAspect.class);

  /**
   * Getter name looked up on the marker's class, getUserId by default; the value it returns is
   * cast to Long.
   */
  @Value("${oms.auth.userid.get:getUserId}")
  private String GET_USER_ID;

  /**
   * Getter name for the token, getAccessToken by default; its result is cast to String.
   */
  @Value("${oms.auth.accesstoken.get:getAccessToken}")
  private String GET_ACCESS_TOKEN;

  /**
   * Cookie lifetime in seconds, 86400 by default, which is one day.
   */
  @Value("${oms.cookie.maxage:86400}")
  private Integer COOKIE_MAX_AGE;

  /**
   * Runs only after a normal return, so a method that throws sets no cookies; returnValue is bound
   * to the method's result.
   */
  @AfterReturning(value = "@annotation(postAuthenticate)", returning = "returnValue")
  public void processRequest(final JoinPoint joinPoint,
                             final Object returnValue,
                             final PostAuthenticate postAuthenticate) throws Throwable {

    try {
      HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder
          .currentRequestAttributes()).getResponse();

      HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
          .currentRequestAttributes()).getRequest();

      // getDeclaredMethod sees only methods declared on that exact class, not inherited ones; if
      // none matches, NoSuchMethodException lands in the catch below.
      Method getUserId = postAuthenticate.value().getDeclaredMethod(GET_USER_ID);
      // cast throws ClassCastException if the method returned another type, and a null result
      // makes invoke throw instead; both are caught below.
      Long userId = (Long) getUserId.invoke(postAuthenticate.value().cast(returnValue));

      Method getAccessToken = postAuthenticate.value().getDeclaredMethod(GET_ACCESS_TOKEN);
      String accessToken = (String) getAccessToken.invoke(postAuthenticate.value().cast(returnValue));

      // keep only the last two labels of the host name as the cookie domain
      String domain = request.getServerName().replaceAll("^(?![\\d.]+$).*\\.(?=.*\\.)", "");
      Arrays.asList(
              new Cookie(CommonConstants.UID_KEY, String.valueOf(userId)),
              new Cookie(CommonConstants.AT_KEY, accessToken)
      )
          .forEach(cookie-> {
                cookie.setDomain(domain);
                cookie.setPath(CommonConstants.DEFAULT_PATH);
                cookie.setMaxAge(COOKIE_MAX_AGE);
                cookie.setHttpOnly(true);
                // Secure is set only when the incoming request itself came over a secure channel;
                // HttpOnly above keeps the cookies from page scripts.
                cookie.setSecure(request.isSecure());
                response.addCookie(cookie);
              }
          );

      log.info("Cookies {}, {} set successfully", CommonConstants.UID_KEY, CommonConstants.AT_KEY);

    } catch (Exception e) {
      // Any exception in the steps above ends here and is only logged, so the marked method's
      // result still goes back, possibly without cookies.
      log.error("Could not set uid and at in cookies", e);
    }
  }
}
