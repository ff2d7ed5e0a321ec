/*
 * Deploys an integration function and checks that the response object it returns becomes the HTTP
 * answer. The JSON body chooses the handler's branch: text gives a normal answer, nothing makes it
 * return null, and fail makes it throw. One server therefore covers all three outcomes.
 */
package com.torvilia.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IntegrationFunctionTest {

    private static final String BOT = """
            import com.catalyst.config.ZCThreadLocal;
            import com.catalyst.integ.CatalystIntegFunctionHandler;
            import com.catalyst.integ.ZCIntegRequest;
            import com.catalyst.integ.ZCIntegResponse;
            import org.json.JSONObject;

            public class Bot implements CatalystIntegFunctionHandler {
                public ZCIntegResponse runner(ZCIntegRequest request) {
                    JSONObject body = request.getRequestBody();
                    if (body.has("fail")) {
                        throw new IllegalStateException("asked to fail");
                    }
                    if (body.has("nothing")) {
                        return null;
                    }
                    JSONObject config = (JSONObject) ZCThreadLocal.getValue("CONFIG_JSON");
                    ZCIntegResponse response = new ZCIntegResponse();
                    response.setStatus(201);
                    response.setContentType("text/plain");
                    response.setResponseBody(body.getString("text") + " via " + config.getString("main"));
                    return response;
                }
            }
            """;

    @Test
    public void returnedResponseIsTheAnswer() throws Exception {
        try (FunctionServer server = new FunctionServer(Map.of(), "-DisDev=true")) {
            // The handler reads the deployed config back through ZCThreadLocal under CONFIG_JSON,
            // so the config's main value, Bot, shows up in the answer.
            server.init(FunctionServer.functionPackage("{\"deployment\": {\"type\": \"integration\"}, \"main\": \"Bot\"}", List.of(BOT)));
            HttpResponse<String> response = server.send("POST", "/", "{\"text\": \"hi\"}");
            assertEquals(201, response.statusCode());
            assertEquals("text/plain", response.headers().firstValue("Content-Type").get());
            assertEquals("hi via Bot", response.body());

            // A null return is expected to give 200 with an application/json content type and the
            // literal body null.
            response = server.send("POST", "/", "{\"nothing\": true}");
            assertEquals(200, response.statusCode());
            assertEquals("application/json", response.headers().firstValue("Content-Type").get());
            assertEquals("null", response.body());

            // As for Advanced I/O, an exception gives 500 with a plain-text stack trace rather
            // than a JSON error.
            response = server.send("POST", "/", "{\"fail\": true}");
            assertEquals(500, response.statusCode());
            assertTrue(response.body(), response.body().startsWith("java.lang.IllegalStateException: asked to fail\n\tat Bot.runner"));
        }
    }
}
