/*
 * Shared constants: the names of the two login cookies, their path and default lifetime, default
 * getter names, and short header and source keys.
 */
package org.bravedex.client.constants;

public class CommonConstants {

  public static final String UID_KEY = "oms_uid";

  public static final String AT_KEY = "oms_at";

  public static final String GET_USER_ID = "getUserId";

  public static final String GET_ACCESS_TOKEN = "getAccessToken";

  public static final String DEFAULT_PATH = "/";

  /**
   * 86400 seconds is 24 hours, the same as the oms.cookie.maxage default in
   * PostAuthenticateAspect.
   */
  public static final int COOKIE_MAX_AGE = 86400;

  public static final String ADMIN_USER_HEADER = "au";

  public static final String ADMIN_PASS_HEADER = "ap";

  public static final String REQUEST_SOURCE = "s";

}
