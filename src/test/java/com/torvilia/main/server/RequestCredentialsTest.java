/*
 * Checks that the X-ZC request headers become per-request credential and config values that a
 * function reads through ZCThreadLocal, and that none of them linger into later requests. The
 * function echoes four keys as JSON. assertSeen parses the three that hold JSON text and compares
 * the whole result with an expected object.
 */
package com.torvilia.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class RequestCredentialsTest {

    private static final String WHOAMI = """
            import com.catalyst.advanced.CatalystAdvancedIOHandler;
            import com.catalyst.config.ZCThreadLocal;
            import javax.servlet.http.HttpServletRequest;
            import javax.servlet.http.HttpServletResponse;
            import org.json.JSONObject;

            public class Whoami implements CatalystAdvancedIOHandler {
                public void runner(HttpServletRequest request, HttpServletResponse response) throws Exception {
                    JSONObject seen = new JSONObject();
                    for (String key : new String[] {"CATALYST_CONFIG", "CATALYST_AUTH", "REQUEST_CONFIG", "client_cookie"}) {
                        seen.put(key, ZCThreadLocal.getValue(key));
                    }
                    response.getWriter().write(seen.toString());
                }
            }
            """;

    /**
     * The function answers the values as JSON strings; they are compared as JSON.
     */
    private static void assertSeen(String expected, HttpResponse<String> response) {
        // The function writes CATALYST_CONFIG, CATALYST_AUTH and REQUEST_CONFIG as JSON text, so
        // they are parsed before the comparison. client_cookie stays a plain string, and when its
        // value is null the function's put leaves the key out altogether.
        JSONObject seen = new JSONObject(response.body());
        for (String key : List.of("CATALYST_CONFIG", "CATALYST_AUTH", "REQUEST_CONFIG")) {
            seen.put(key, new JSONObject(seen.getString(key)));
        }
        // similar compares the two objects as JSON, so key order does not matter.
        assertTrue(response.body(), new JSONObject(expected).similar(seen));
    }

    @Test
    public void functionSeesTheCredentialsOfItsOwnRequestOnly() throws Exception {
        try (FunctionServer server = new FunctionServer(Map.of())) {
            server.init(FunctionServer.functionPackage("{\"deployment\": {\"type\": \"advancedio\"}, \"main\": \"Whoami\"}", List.of(WHOAMI)));
            // The expected value traces the mapping. A token admin type puts the token under
            // access_token beside the project secret key, the cookie and user type form
            // client_cred, and the project id, environment and request uuid land in the two config
            // objects.
            assertSeen("{CATALYST_CONFIG: {environment: 'Development', project_id: '7'}, REQUEST_CONFIG: {request_uuid: 'uuid-1'},"
                    + " CATALYST_AUTH: {admin_cred: {access_token: 'admin-1', X-ZC-PROJECT-SECRET-KEY: 'secret'},"
                    + " client_cred: {cookie: 'session=1', user_type: 'admin'}}, client_cookie: 'session=1'}",
                    server.send("GET", "/", "", "X-ZC-Admin-Cred-Type", "token", "X-ZC-Admin-Cred-Token", "admin-1",
                    "X-ZC-PROJECT-SECRET-KEY", "secret", "X-ZC-ProjectId", "7", "X-ZC-Environment", "Development",
                    "X-ZC-Cookie", "session=1", "X-ZC-User-Type", "admin", "X-ZC-Request-Uuid", "uuid-1"));
            // Ten calls with other headers must show none of the first call's values, so the
            // per-request values are expected to be rebuilt for every call. A ticket admin type
            // stores its token under ticket, and a token user type stores it under access_token.
            for (int request = 0; request < 10; request++) {
                assertSeen("{CATALYST_CONFIG: {}, REQUEST_CONFIG: {}, CATALYST_AUTH: {admin_cred: {ticket: 'admin-2'},"
                        + " client_cred: {access_token: 'user-2'}}}",
                        server.send("GET", "/", "", "X-ZC-Admin-Cred-Type", "ticket", "X-ZC-Admin-Cred-Token", "admin-2",
                        "X-ZC-User-Cred-Type", "token", "X-ZC-User-Cred-Token", "user-2"));
            }

            // With no credential headers at all, the call is expected to end in 500 with a JSON
            // error that names a NullPointerException.
            HttpResponse<String> response = server.send("GET", "/", "");
            assertEquals(500, response.statusCode());
            assertTrue(response.body(), response.body().startsWith("{\"error\":\"java.lang.NullPointerException"));
        }
    }
}
