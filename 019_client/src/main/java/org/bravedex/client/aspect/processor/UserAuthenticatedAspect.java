/*
 * Around advice that lets a method annotated with UserAuthenticated run only when the current
 * request's cookies pass the OMS check. getUidAtPair turns the cookies into a pair, isAuthorized
 * judges it, and a failed check sets status 401 instead of calling the method.
 */
package org.bravedex.client.aspect.processor;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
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
public class UserAuthenticatedAspect {
    private static final Logger log = LoggerFactory.getLogger(UserAuthenticatedAspect.class);

    @Autowired
    private OmsClientUtilService omsClientUtilService;

    @Around("@annotation(org.bravedex.client.aspect.annotation.UserAuthenticated)")
    public Object processRequest(ProceedingJoinPoint pjp) throws Throwable{

        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread, so advised methods must run on a request thread.
        HttpServletRequest request = ((ServletRequestAttributes)
                RequestContextHolder.currentRequestAttributes()).getRequest();

        // getCookies gives null when the request carries no cookies, and that null goes to
        // getUidAtPair unchanged.
        Cookie[] cookies = request.getCookies();

        if(authorize(cookies))
            return pjp.proceed();

        HttpServletResponse response = ((ServletRequestAttributes)
                RequestContextHolder.currentRequestAttributes()).getResponse();

        //return 401 - unauthorized access
        response.setStatus(401);

        // The advised method never runs; its caller gets null and the response keeps status 401.
        return null;
    }

    private boolean authorize(Cookie[] cookies){

        UidAtPairDto uidAtPair = this.omsClientUtilService.getUidAtPair(cookies);

        if(this.omsClientUtilService.isAuthorized(uidAtPair)) {
            log.info("User with userID {} is authenticated.", uidAtPair.getUserId());
            return true;
        }

        return false;
    }
}
