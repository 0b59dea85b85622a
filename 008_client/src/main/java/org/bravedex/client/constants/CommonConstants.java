/*
 * Holds shared constants: cookie names and lifetime, getter names, header and session attribute
 * keys, values for mock sessions, and string-splitting helpers.
 */
package org.bravedex.client.constants;

public class CommonConstants {
    public final static String UID_KEY = "oms_uid";
    public final static String AT_KEY = "oms_at";
    /**
     * These equal getter names such as getUserId, which the aspect calls on UidAtPairDto.
     */
    public final static String GET_USER_ID = "getUserId";
    public final static String GET_ACCESS_TOKEN = "getAccessToken";
    public final static String DEFAULT_PATH = "/";
    /**
     * 86400 is 24 × 60 × 60, so it is one day when read as seconds.
     */
    public final static int COOKIE_MAX_AGE = 86400;

    public static final String ADMIN_USER_HEADER = "au";
    public static final String ADMIN_PASS_HEADER = "ap";
    public static final String REQUEST_SOURCE = "s";

    public final static String SHA_AUTH_TOKEN = "sha_auth_token";
    public final static String SHA_SOURCE = "sha_source";

    public final static String OMS_ADMIN = "oms_au";
    public final static String OMS_PASSWORD = "oms_ap";
    public final static String OMS_ADMIN_SOURCE = "oms_s";
    public final static String CLIENT_USER_ID = "c_uid";
    public final static String CLIENT_USER_NAME = "c_uname";
    public final static String CLIENT_USER_EMAIL = "c_uemail";
    public final static String CLIENT_USER_PHONE = "c_uphone";

    public final static String OMS_MOCK_SESSION = "oms_mock_session";
    public final static String OMS_MOCK_ADMIN_SESSION = "oms_mock_admin_session";

    /**
     * The constructor is private, so the class cannot be instantiated and only its static fields
     * are used.
     */
    private CommonConstants() {}

    public static final Long MOCK_SESSION_USER_ID = -1l;
    public static final String MOCK_SESSION_FIRST_NAME = "OMS";
    public static final String MOCK_SESSION_LAST_NAME = "SYSTEM";
    public static final String MOCK_SESSION_EMAIL = "mock.user@placeholder.example";
    public static final String MOCK_SESSION_PHONE = "0000000000";
    public static final String MOCK_SESSION_TOKEN = "mock_token";
    public static final String U_DELIMITER = "_";
    /**
     * This regex matches a comma together with any whitespace around it, so "A , B,C" splits into
     * A, B and C.
     */
    public static final String COMMA_SPACE_REGEX = "\\s*,\\s*";

}
