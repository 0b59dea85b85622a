/*
 * Marks a method whose return value carries a user id and an access token. The values name the
 * getters that are read by reflection and set the cookie lifetime in seconds.
 */
package org.bravedex.client.aspect.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.bravedex.client.constants.CommonConstants;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PostAuthenticate {

  String atMethod() default CommonConstants.GET_ACCESS_TOKEN;

  String uidMethod() default CommonConstants.GET_USER_ID;

  int maxAuthDuration() default CommonConstants.COOKIE_MAX_AGE;
}
