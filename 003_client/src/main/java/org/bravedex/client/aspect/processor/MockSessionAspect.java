/*
 * Sets the mock-session flag in the current thread's MDC for the length of a MockSession-marked
 * call. OmsSessionServiceImpl reads that flag when it cannot build a session from a servlet
 * request.
 */
package org.bravedex.client.aspect.processor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.bravedex.client.constants.CommonConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class MockSessionAspect {

    private static final Logger log = LoggerFactory.getLogger(MockSessionAspect.class);

    @Around("@annotation(org.bravedex.client.aspect.annotation.MockSession)")
    public Object processRequest(ProceedingJoinPoint pjp) throws Throwable {
        log.info("Mock session requirement found, setting context accordingly");
        MDC.put(CommonConstants.OMS_MOCK_SESSION, Boolean.TRUE.toString());
        // The finally removes the flag even if the method throws, so it does not stay on the
        // thread for later work.
        try {
            return pjp.proceed();
        } finally {
            log.info("Removing mock session from the context");
            MDC.remove(CommonConstants.OMS_MOCK_SESSION);
        }
    }
}
