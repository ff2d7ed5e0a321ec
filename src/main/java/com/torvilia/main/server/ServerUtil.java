/*
 * Static helpers for the function server: they load and cache the function's config JSON, report
 * server status over an inherited file descriptor, copy per-request headers into ZCThreadLocal and
 * write JSON error responses. The config is read lazily the first time either config getter runs,
 * then shared through the static configJson field so later calls reuse the parsed file.
 * setZCThreadLocal fills thread-local values for the current request and removeZCThreadLocal
 * clears them. A thread that serves another request without clearing would therefore still carry
 * the earlier request's credentials.
 */
package com.torvilia.main.server;

import com.catalyst.config.ZCThreadLocal;
import com.torvilia.main.util.ServerProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

class ServerUtil extends ServerProperties {

    static final Logger USER_LOGGER = Logger.getLogger(USER_LOGGER_NAME);
    /**
     * Uses the code-location environment variable when it is set, otherwise /catalyst/ under the
     * root. The config file name is appended directly, so this string must end with a separator.
     */
    static final String FUNCTION_CODE_DIRECTORY_NAME = (System.getenv(ServerConstants.CODE_LOCATION) != null) ? System.getenv(ServerConstants.CODE_LOCATION) : File.separator+"catalyst"+File.separator;
    /**
     * The status descriptor stream is opened on first use and kept open for all later status
     * writes.
     */
    static FileOutputStream fdOutputStream = null;
    /**
     * Parsed config shared by both getters. It stays null until loadConfigJSON succeeds.
     */
    static JSONObject configJson = null;


    /**
     * Returns deployment.type, or null when there is no deployment object. A deployment object
     * without a usable type raises CONFIG_JSON_INVALID, and a missing file raises
     * CONFIG_JSON_MISSING from the loader.
     */
    static String getFunctionFlavourFromConfigFile() throws Exception {

        if(configJson == null)
        {
            loadConfigJSON();
        }

        try {
            if (configJson.has("deployment")) {
                return configJson.getJSONObject("deployment").getString("type");
            }
        } catch (JSONException e) {
            throw new ServerException(ServerException.EXCEPTION_MESSAGE.CONFIG_JSON_INVALID);
        }

        return null;
    }

    /**
     * Returns the main class name, or null when neither key exists. A malformed main entry, or an
     * execution object without one, raises INVALID_MAIN_CLASS.
     */
    static String getMainClassFromConfigFile() throws Exception{

        if(configJson == null)
        {
            loadConfigJSON();
        }

        try{
            // A top-level "main" takes precedence over "execution.main"
            if(configJson.has("main"))
            {
                return configJson.getString("main");
            }
            else if(configJson.has("execution"))
            {
                return configJson.getJSONObject("execution").getString("main");
            }
        }
        catch (JSONException e) {
            throw new ServerException(ServerException.EXCEPTION_MESSAGE.INVALID_MAIN_CLASS);
        }

        return null;
    }

    /**
     * Lines are appended without their terminators, so "a\nb" becomes "ab". The reader uses the
     * platform default charset and closes the stream when it finishes.
     */
    static String convertInputStreamToString(InputStream inputStream) throws IOException {

        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }

        return sb.toString();
    }


    /**
     * Throws CONFIG_JSON_MISSING before reading anything when the file is absent, and
     * CONFIG_JSON_INVALID when parsing fails. On either failure configJson stays null, so the next
     * getter call retries the load.
     */
    private static void loadConfigJSON() throws Exception {
        File configJSONFile = new File(FUNCTION_CODE_DIRECTORY_NAME + CONFIG_FILE_NAME);
        if(!configJSONFile.exists())
        {
            throw new ServerException(ServerException.EXCEPTION_MESSAGE.CONFIG_JSON_MISSING);
        }

        try{
            configJson = new JSONObject(convertInputStreamToString(new FileInputStream(configJSONFile)));
        }catch (JSONException e) {
            throw new ServerException(ServerException.EXCEPTION_MESSAGE.CONFIG_JSON_INVALID);
        }

    }

    /**
     * Writes a 7-byte frame to the descriptor named by the status environment variable and returns
     * whether the write happened. Failures are logged, never thrown.
     */
    static boolean updateServerStatus(ServerConstants.SERVER_STATUS serverStatus) {

        String statusFd = System.getenv(ServerConstants.STATUS_UPDATE_FD);
        if (statusFd != null) {
            try {
                // If opening the descriptor throws, the field stays null and the next call tries
                // again.
                if(fdOutputStream == null) {
                    fdOutputStream = new FileOutputStream(ServerConstants.FD_PATH_PREFIX + statusFd);
                }

                // Layout: version byte, flag byte, 4-byte length, status byte
                ByteBuffer byteBuffer = ByteBuffer.allocate(1 + 1 + 4 + 1);
                byteBuffer.order(ByteOrder.BIG_ENDIAN);
                byteBuffer.put(0, (byte) 1);
                byteBuffer.put(1, (byte) 0);
                // The length field is 1 because the payload is the single status byte. With
                // big-endian order, READY produces the bytes 1,0,0,0,0,1,2.
                byteBuffer.putInt(2, 1);
                byteBuffer.put(6,(byte) serverStatus.getStatus().intValue());
                // The absolute puts leave the buffer position at zero, but array() returns the
                // whole backing array, so all seven bytes are written.
                fdOutputStream.write(byteBuffer.array());
                return true;
            } catch (Exception ex) {
                USER_LOGGER.log(Level.SEVERE, "Status is not set due to the exception", ex);
                return false;
            }
        } else {
            USER_LOGGER.log(Level.WARNING, "Sandbox status FD is not set");
            return false;
        }
    }


    /**
     * Builds three JSON strings from the request headers and stores them under three ZCThreadLocal
     * keys for the current thread.
     */
    static void setZCThreadLocal(HttpServletRequest httpServletRequest) throws Exception {

        String adminAuthHeaderTypeHeader = httpServletRequest.getHeader(ServerConstants.ADMIN_CRED_TYPE_HEADER_KEY);
        String adminAuthHeaderTokenHeader = httpServletRequest.getHeader(ServerConstants.ADMIN_CRED_TOKEN_HEADER_KEY);
        String clientAuthHeaderTypeHeader = httpServletRequest.getHeader(ServerConstants.USER_CRED_TYPE_HEADER_KEY);
        String clientAuthHeaderTokenHeader = httpServletRequest.getHeader(ServerConstants.USER_CRED_TOKEN_HEADER_KEY);
        String environmentHeader = httpServletRequest.getHeader(ServerConstants.PROJECT_ENVIRONMENT_HEADER_KEY);
        String cookieHeader = httpServletRequest.getHeader(ServerConstants.USER_CRED_COOKIE);
        String catalystAPIKey = httpServletRequest.getHeader(ServerConstants.CATALYST_PROJECT_SECRET_HEADER_KEY);

        JSONObject catalystConfig = new JSONObject();
        // org.json's put with a null value removes the key, so a missing header simply leaves that
        // entry out.
        catalystConfig.put("project_id", httpServletRequest.getHeader(ServerConstants.PROJECTID_HEADER_KEY));
        catalystConfig.put("project_key", httpServletRequest.getHeader(ServerConstants.PROJECT_ZAID_HEADER_KEY));
        catalystConfig.put("project_domain", httpServletRequest.getHeader(ServerConstants.PROJECT_DOMAIN_HEADER_KEY));
        catalystConfig.put("environment", environmentHeader);

        JSONObject catalystAuth = new JSONObject();
        JSONObject appcred = new JSONObject();
        // The admin type header must be present, because equals on a null header throws
        // NullPointerException. The type token stores the value under access_token, and any other
        // type stores it under ticket.
        appcred.put(adminAuthHeaderTypeHeader.equals(ServerConstants.TOKEN) ? "access_token" : ServerConstants.TICKET, adminAuthHeaderTokenHeader);
        appcred.put(ServerConstants.CATALYST_PROJECT_SECRET_HEADER_KEY,catalystAPIKey);
        catalystAuth.put(ServerConstants.ADMIN_CRED, appcred);

        JSONObject userCred = new JSONObject();
        // A cookie takes priority: when it is present, the user type and token headers are
        // ignored, and the cookie is also stored on its own under client_cookie.
        if (cookieHeader != null) {
            userCred.put("cookie", cookieHeader);
            ZCThreadLocal.putValue("client_cookie", cookieHeader);
        } else {
            // Both the type and the token must be present, or the user credential gets no token
            // entry.
            if (clientAuthHeaderTypeHeader != null && clientAuthHeaderTokenHeader != null) {
                userCred.put(clientAuthHeaderTypeHeader.equals(ServerConstants.TOKEN) ? "access_token" : ServerConstants.TICKET, clientAuthHeaderTokenHeader);
            }
        }
        if (httpServletRequest.getHeader(ServerConstants.USER_CRED_USER_TYPE_HEADER_NAME) != null) {
            userCred.put(ServerConstants.THREAD_LOCAL_USER_TYPE_KEY, httpServletRequest.getHeader(ServerConstants.USER_CRED_USER_TYPE_HEADER_NAME));
        }
        // client_cred is always added, even as an empty object.
        catalystAuth.put(ServerConstants.CLIENT_CRED, userCred);

        JSONObject requestConfig = new JSONObject();
        if (httpServletRequest.getHeader(ServerConstants.REQUEST_UUID_HEADER_KEY) != null) {
            requestConfig.put(ServerConstants.THREAD_LOCAL_REQUEST_UUID_KEY, httpServletRequest.getHeader(ServerConstants.REQUEST_UUID_HEADER_KEY));
        }

        ZCThreadLocal.putValue("CATALYST_CONFIG",catalystConfig.toString());
        ZCThreadLocal.putValue("CATALYST_AUTH", catalystAuth.toString());
        ZCThreadLocal.putValue("REQUEST_CONFIG", requestConfig.toString());
    }

    /**
     * Clears every thread-local key, including client_cookie, which setZCThreadLocal writes
     * outside the three JSON entries.
     */
    static void removeZCThreadLocal () throws Exception {
        ZCThreadLocal.clearAllKeys();
    }

    /**
     * Sends {"error": message} with the given status, then closes the stream, so nothing more can
     * be written to this response. getBytes uses the platform default charset.
     */
    static void sendErrorResponse(String message, Integer statusCode, HttpServletResponse response) throws IOException, JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("error",message);
        response.setStatus(statusCode);
        response.setContentType("application/json");
        response.getOutputStream().write(jsonObject.toString().getBytes());
        response.getOutputStream().close();

    }

    /**
     * Makes a shallow copy: nested objects and arrays stay as org.json values rather than becoming
     * maps.
     */
    static Map<String,Object> jsonToMap(JSONObject jsonObject) throws JSONException {

        Map<String, Object> toReturn = new HashMap<String, Object>();
        Iterator keysItr = jsonObject.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next().toString();
            toReturn.put(key, jsonObject.get(key));
        }
        return toReturn;
    }


    static String getUserHomeLocation() {
        return USER_HOME_LOCATION;
    }

    /**
     * Also accepts superClass itself, since isAssignableFrom is true for equal classes. The
     * superclass name fills the error message's %s.
     */
    static void checkIfChildClass(Class mainClass,Class superClass) throws ServerException {
        if(!superClass.isAssignableFrom(mainClass)){
            throw new ServerException(ServerException.EXCEPTION_MESSAGE.MAIN_CLASS_NOT_EXTENDED, superClass.getName());
        }
    }

    static String getFunctionRequestModel()
    {
        // Returns the raw environment value, or null when the variable is unset.
        return System.getenv(ServerConstants.FUNCTION_REQUEST_MODEL);
    }
}
