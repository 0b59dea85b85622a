/*
 * Declares role rules for a method: roles to include, roles to exclude and a dynamic flag, all
 * empty or false unless set.
 */
package org.bravedex.client.aspect.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.bravedex.client.dto.enums.UserRole;
import org.springframework.core.annotation.AliasFor;

/**
 * The attributes that 014's HasRoleAspect reads, and the roles that 003's reads.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HasRole {

    /**
     * Spring treats roles and include as one value, so either name may be used.
     */
    @AliasFor("include")
    UserRole[] roles() default {};

    @AliasFor("roles")
    UserRole[] include() default {};

    UserRole[] exclude() default {};

    boolean isDynamic() default false;
}
