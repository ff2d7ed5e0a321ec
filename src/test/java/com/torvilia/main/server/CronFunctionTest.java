/*
 * Deploys a cron function and checks how the runtime maps what the handler returns onto an HTTP
 * status. cronBody builds the request the runtime reads, with project details, cron details, the
 * remaining count and the handler's data. The handler compares what it read with data.expect, so
 * each case varies only the data.
 */
package com.torvilia.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CronFunctionTest {

    /**
     * Succeeds when what it was given matches data.expect, else fails; data.outcome asks for null
     * or an exception instead.
     */
    private static final String NIGHTLY = """
            import com.catalyst.Context;
            import com.catalyst.cron.CRON_STATUS;
            import com.catalyst.cron.CatalystCronHandler;
            import com.catalyst.cron.CronRequest;

            public class Nightly implements CatalystCronHandler {
                public CRON_STATUS handleCronExecute(CronRequest request, Context context) {
                    Object outcome = request.getCronParam().get("outcome");
                    if ("throw".equals(outcome)) {
                        throw new IllegalStateException("asked to fail");
                    }
                    if ("null".equals(outcome)) {
                        return null;
                    }
                    String seen = request.getProjectDetails().get("id") + "/" + request.getCronDetails().get("name") + "/"
                            + request.getRemainingExecutionCount();
                    return seen.equals(request.getCronParam().get("expect")) ? CRON_STATUS.SUCCESS : CRON_STATUS.FAILURE;
                }
            }
            """;

    /**
     * Example: cronBody("{\"expect\": \"7/nightly/4\"}") gives project id 7, cron name nightly and
     * remaining_count 4, which the handler joins into 7/nightly/4, matching expect.
     */
    private static String cronBody(String data) {
        return "{\"project_details\": {\"id\": 7}, \"cron_details\": {\"name\": \"nightly\"}, \"remaining_count\": 4, \"data\": " + data + "}";
    }

    @Test
    public void cronRequestReachesTheFunctionAndItsOutcomeIsTheStatus() throws Exception {
        try (FunctionServer server = new FunctionServer(Map.of(), "-DisDev=true")) {
            server.init(FunctionServer.functionPackage("{\"deployment\": {\"type\": \"cron\"}, \"main\": \"Nightly\"}", List.of(NIGHTLY)));
            assertEquals(200, server.send("POST", "/", cronBody("{\"expect\": \"7/nightly/4\"}")).statusCode());
            // The expected mapping is: SUCCESS gives 200, FAILURE gives 530, a null status gives
            // 531 and an exception in the handler gives 532.
            assertEquals(530, server.send("POST", "/", cronBody("{\"expect\": \"other\"}")).statusCode());
            assertEquals(531, server.send("POST", "/", cronBody("{\"outcome\": \"null\"}")).statusCode());
            assertEquals(532, server.send("POST", "/", cronBody("{\"outcome\": \"throw\"}")).statusCode());

            // Without project_details the request cannot be read at all, so the failure happens
            // before the handler runs. The answer is therefore a 500 JSON error carrying the
            // parser's exception, not 532.
            HttpResponse<String> response = server.send("POST", "/", "{\"data\": {\"outcome\": \"throw\"}}");
            assertEquals(500, response.statusCode());
            assertTrue(response.body(), response.body().startsWith("{\"error\":\"org.json.JSONException: JSONObject[\\\"project_details\\\"] not found."));
        }
    }
}
