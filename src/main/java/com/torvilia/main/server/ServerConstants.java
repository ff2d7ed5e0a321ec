/*
 * Holds the shared names used by the server package: the function flavour and server status enums,
 * plus the header, environment-variable, thread-local, logging and property keys that the other
 * classes read or write. FUNCTION_FLAVOUR maps a flavour string back to its constant.
 * SERVER_STATUS carries the numeric code that ServerUtil.updateServerStatus writes into its status
 * frame. Apart from the enum fields, every member is a static final string or number fixed at
 * class load.
 */
package com.torvilia.main.server;

public class ServerConstants {

    enum FUNCTION_FLAVOUR{

        /**
         * Each constant carries the lowercase name that getEnumByFlavour matches against.
         */
        ADVANCED_IO_FUNCTION("advancedio"),
        EVENT_FUNCTION("event"),
        BASIC_IO_FUNCTION("basicio"),
        CRON_FUNCTION("cron"),
        STREAM_FUNCTION("stream"),
        APP_LOGIC("applogic"),
        INTEGRATION_FUNCTION("integration");

        String flavourName;

        FUNCTION_FLAVOUR(String flavourName)
        {
            this.flavourName = flavourName;
        }

        public String getFlavourName() {
            return flavourName;
        }

        /**
         * Scans every constant and compares names by exact, case-sensitive equality. For example,
         * "cron" yields CRON_FUNCTION, while "Cron" or null yields null, so callers must handle a
         * null result.
         */
        public static FUNCTION_FLAVOUR getEnumByFlavour(String flavourName)
        {
            for(FUNCTION_FLAVOUR flavour : FUNCTION_FLAVOUR.values())
            {
                if(flavour.getFlavourName().equals(flavourName))
                {
                    return flavour;
                }
            }

            return null;
        }
    }

    /**
     * The codes 1 to 3 are sent as a single byte by ServerUtil.updateServerStatus, so any code
     * added here must fit in one byte.
     */
    enum SERVER_STATUS{

        FRESH(1),
        READY(2),
        BUSY(3);

        int status;

        SERVER_STATUS(int status)
        {
            this.status = status;
        }

        /**
         * Returns a boxed Integer, which updateServerStatus unboxes with intValue before narrowing
         * it to a byte.
         */
        public Integer getStatus()
        {
            return status;
        }
    }

    /**
     * PORT, RUOK and FUNCTION_TYPE_ENV have no access modifier, so only classes in this package
     * can read them.
     */
    static final Integer PORT = 9000;
    static final String RUOK = "/ruok";
    static final String FUNCTION_TYPE_ENV = "CATALYST_FUNCTION_TYPE";
    public static final String ADMIN_CRED_TYPE_HEADER_KEY = "X-ZC-Admin-Cred-Type";
    public static final String ADMIN_CRED_TOKEN_HEADER_KEY = "X-ZC-Admin-Cred-Token";
    public static final String USER_CRED_TYPE_HEADER_KEY = "X-ZC-User-Cred-Type";
    public static final String USER_CRED_TOKEN_HEADER_KEY = "X-ZC-User-Cred-Token";
    public static final String USER_CRED_USER_TYPE_HEADER_NAME = "X-ZC-User-Type";
    public static final String PROJECTID_HEADER_KEY = "X-ZC-ProjectId";
    public static final String PROJECT_ZAID_HEADER_KEY = "X-ZC-Project-Key";
    public static final String PROJECT_ENVIRONMENT_HEADER_KEY = "X-ZC-Environment";
    public static final String PROJECT_DOMAIN_HEADER_KEY = "X-ZC-Project-Domain";
    public static final String REQUEST_UUID_HEADER_KEY = "X-ZC-Request-Uuid";
    public static final String USER_CRED_COOKIE = "X-ZC-Cookie";
    /**
     * setZCThreadLocal compares a credential type header with TOKEN to pick an access_token entry.
     * Any other type is stored under the TICKET key instead.
     */
    public static final String TICKET = "ticket";
    public static final String TOKEN = "token";
    public static final String THREAD_LOCAL_USER_TYPE_KEY = "user_type";
    public static final String THREAD_LOCAL_REQUEST_UUID_KEY = "request_uuid";
    public static final String CATALYST_PROJECT_SECRET_HEADER_KEY = "X-ZC-PROJECT-SECRET-KEY";
    public static final String MAX_TIMEOUT_KEY = "CATALYST_MAX_TIMEOUT";

    public static final String ADMIN_CRED = "admin_cred";
    public static final String CLIENT_CRED = "client_cred";
    /**
     * STATUS_UPDATE_FD names an environment variable holding a descriptor number. That number is
     * appended to FD_PATH_PREFIX, so a value of 3 gives the path /proc/self/fd/3, which
     * updateServerStatus opens for writing.
     */
    public static final String STATUS_UPDATE_FD = "X_ZOHO_SPARKLET_STATUS_FD";
    public static final String LOG_FD = "X_ZOHO_SPARKLET_LOG_FD";
    public static final String FD_PATH_PREFIX = "/proc/self/fd/";
    public static final String FUNCTION_REQUEST_MODEL = "X_ZOHO_CATALYST_CONCURRENCY_TYPE";
    public static final String FORWARDED_FOR_HEADER_KEY = "X-ZC-Forwarded-For";
    public static final String USER_HEADER_KEY = "X-ZC-User-Id";
    public static final String FUNCTION_ID_ENV_KEY = "X_ZOHO_CATALYST_RESOURCE_ID";
    public static final String BG_REQUEST_UUID_HEADER_KEY = "X-ZC-BG-Request-Uuid";

    public static final String APM_FUNCTION_ID_KEY = "function_id";
    public static final String APM_USER_ID_KEY = "user_id";
    public static final String APM_REQUEST_URL = "request_url";

    public static final String REQUEST_UUID_KEY = "request_uuid";

    /**
     * Property keys for Jetty's logging, next to the literal OFF and false strings kept alongside
     * them.
     */
    public static final String JETTY_LOG_LEVEL_PROP = "org.eclipse.jetty.LEVEL";
    public static final String JETTY_LOG_ANNOUNCE_PROP = "org.eclipse.jetty.util.log.announce";
    public static final String LEVEL_OFF_STRING = "OFF";
    public static final String BOOLEAN_FALSE_STRING = "false";
    public static final String FUNCTION_ALREADY_UNZIPPED_KEY = "X_ZOHO_CATALYST_FUNCTION_LOADED";
    public static final String FUNCTION_LOCAL_EXECUTION = "X_ZOHO_CATALYST_IS_LOCAL";
    public static final String CODE_LOCATION = "X_ZOHO_CATALYST_CODE_LOCATION";
}
