/*
 * Shared names and fixed values for the client's session handling: the cookie names for the user
 * id and access token, header and parameter names for admin credentials and request source, the
 * cookie path and lifetime, and the MDC flag and fixed user details that OmsSessionServiceImpl
 * uses for a mock session.
 */
package org.bravedex.client.constants;

public class CommonConstants {

    /**
     * The private constructor stops instantiation, since only the static constants are used.
     */
    private CommonConstants() {

    }

    public static final String UID_KEY = "oms_uid";
    public static final String AT_KEY = "oms_at";
    public static final String GET_USER_ID = "getUserId";
    public static final String GET_ACCESS_TOKEN = "getAccessToken";
    public static final String DEFAULT_PATH = "/";
    public static final int COOKIE_MAX_AGE = 86400;  // Max age set to 1 day.
    public static final String ADMIN_USER_HEADER = "au";
    public static final String ADMIN_PASS_HEADER = "ap";
    public static final String REQUEST_SOURCE = "s";
    public static final String SHA_AUTH_TOKEN = "sha_auth_token";
    public static final String SHA_SOURCE = "sha_source";
    public static final String OMS_ADMIN = "oms_au";
    /**
     * The MDC value must be exactly the string "true" for checkForMockSession to return the mock
     * session.
     */
    public static final String OMS_PASSWORD = "oms_ap";
    public static final String OMS_ADMIN_SOURCE = "oms_s";
    public static final String OMS_MOCK_SESSION = "oms_mock_session";
    /**
     * A negative id, used as both the session id and the user details id of the mock session.
     */
    public static final Long MOCK_SESSION_USER_ID = -1L;
    public static final String MOCK_SESSION_NAME = "SYSTEM";
    public static final String MOCK_SESSION_EMAIL = "oms@system.example";
    public static final String MOCK_SESSION_PHONE = "0000000000";
    public static final String MOCK_SESSION_TOKEN = "mock_token";
}
