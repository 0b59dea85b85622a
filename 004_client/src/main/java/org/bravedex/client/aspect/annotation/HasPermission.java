/*
 * Method marker read at runtime by an around-advice that gates the call on the caller's
 * permissions. include, aliased as permissions, lists accepted permissions, and an empty list
 * means all of them; exclude overrides include.
 */
package org.bravedex.client.aspect.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.bravedex.client.dto.enums.UserPermission;
import org.springframework.core.annotation.AliasFor;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface HasPermission {

    @AliasFor("include")
    UserPermission[] permissions() default {};

    @AliasFor("permissions")
    UserPermission[] include() default {};

    UserPermission[] exclude() default {};
}
