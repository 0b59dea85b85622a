/*
 * Writes login cookies after an annotated method returns. It reads the user id and access token
 * from the returned object through getter names given in the annotation, then sets both as cookies
 * on the request host's parent domain. Any failure is logged and swallowed, so the annotated
 * method's result is unaffected.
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
import org.aspectj.lang.reflect.MethodSignature;
import org.bravedex.client.aspect.annotation.PostAuthenticate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class PostAuthenticateAspect {

    private static final Logger log = LoggerFactory.getLogger(PostAuthenticateAspect.class);

    /**
     * Runs only after a normal return; the bound annotation supplies the getter names and the
     * cookie lifetime.
     */
    @AfterReturning(value = "@annotation(postAuthenticate)", returning = "returnValue")
    public void processRequest(final JoinPoint joinPoint, final Object returnValue, final PostAuthenticate postAuthenticate) throws Throwable {
        try {
            HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
            MethodSignature signature = (MethodSignature) joinPoint.getSignature();
            Method method = signature.getMethod();
            Class<?> returnType = method.getReturnType();

            // Getters are looked up on the declared return type, so inherited ones are not found;
            // a missing getter or a non-Long id falls to the catch and no cookie is set.
            Method getUserId = returnType.getDeclaredMethod(postAuthenticate.uidMethod());
            Long userId = (Long) getUserId.invoke(returnType.cast(returnValue));

            Method getAccessToken = returnType.getDeclaredMethod(postAuthenticate.atMethod());
            String accessToken = (String) getAccessToken.invoke(returnType.cast(returnValue));

            String domain = request.getServerName().replaceAll("^(?![\\d.]+$).*\\.(?=.*\\.)", ""); // remove subdomain

            Arrays.asList(new Cookie("oms_uid", String.valueOf(userId)),
                    new Cookie("oms_at", accessToken)).forEach(cookie -> {
                cookie.setDomain(domain);
                cookie.setPath("/");
                cookie.setHttpOnly(true);
                // Secure is set only when the request itself was secure, so plain HTTP hosts still
                // receive the cookies.
                cookie.setSecure(request.isSecure());
                // Lifetime in seconds.
                cookie.setMaxAge(postAuthenticate.maxAuthDuration());
                response.addCookie(cookie);
            });

            log.info("Cookies {}, {} set successfully", "oms_uid", "oms_at");
        } catch (Exception e) {
            log.error("Could not set uid and at in cookies", e);
        }
    }

}
