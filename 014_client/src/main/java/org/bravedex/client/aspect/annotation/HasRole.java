package org.bravedex.client.aspect.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.bravedex.client.dto.enums.UserRole;

/**
 * The attributes that 014's HasRoleAspect reads.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HasRole {

    UserRole[] include() default {};

    UserRole[] exclude() default {};

    boolean isDynamic() default false;
}
