/*
 * Marks a method to be checked before it runs; authType lists the accepted auth types and, when
 * left out, holds only OMS_SESSION.
 */
package org.bravedex.client.aspect.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.bravedex.client.dto.enums.UserAuthType;

/**
 * The auth types that 004's UserAuthenticatedAspect reads.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface UserAuthenticated {

    UserAuthType[] authType() default UserAuthType.OMS_SESSION;
}
