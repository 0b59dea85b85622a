/*
 * Runtime method marker read by HasRoleAspect; a call runs only when the user has one of the
 * listed roles, so the empty default admits nobody.
 */
package org.bravedex.client.aspect.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.bravedex.client.dto.enums.UserRole;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HasRole {
  UserRole[] roles() default {};
}
