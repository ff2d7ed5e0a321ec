/*
 * Deploys an event function and checks both the fields it is handed and the status its result maps
 * to. eventBody assembles a fixed event around the data and an optional source_entity_id fragment.
 * The handler joins origin, project id, source, action, bus name, entity id and event time, and
 * compares the result with data.expect.
 */
package com.torvilia.main.server;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EventFunctionTest {

    /**
     * Succeeds when what it was given matches data.expect, else fails; data.outcome asks for null
     * or an exception instead.
     */
    private static final String ON_EVENT = """
            import com.catalyst.Context;
            import com.catalyst.event.CatalystEventHandler;
            import com.catalyst.event.EVENT_STATUS;
            import com.catalyst.event.EventRequest;
            import org.json.JSONObject;

            public class OnEvent implements CatalystEventHandler {
                public EVENT_STATUS handleEvent(EventRequest request, Context context) {
                    JSONObject data = (JSONObject) request.getData();
                    if (data.optString("outcome").equals("throw")) {
                        throw new IllegalStateException("asked to fail");
                    }
                    if (data.optString("outcome").equals("null")) {
                        return null;
                    }
                    String seen = context.getOrigin() + "/" + request.getProjectDetails().get("id") + "/" + request.getSource() + "/"
                            + request.getAction() + "/" + request.getEventBusDetails().get("name") + "/" + request.getSourceEntityId() + "/"
                            + request.getTime();
                    return seen.equals(data.getString("expect")) ? EVENT_STATUS.SUCCESS : EVENT_STATUS.FAILURE;
                }
            }
            """;

    /**
     * sourceEntity is spliced in as raw text just before event_time, so it must be empty or a
     * complete member ending in a comma, such as "\"source_entity_id\": 42,".
     */
    private static String eventBody(String data, String sourceEntity) {
        return "{\"project_details\": {\"id\": 7}, \"source\": \"Datastore\", \"action\": \"Insert\", \"event_bus_details\": {\"name\": \"bus\"},"
                + sourceEntity + " \"event_time\": 1700000000000, \"data\": " + data + "}";
    }

    @Test
    public void eventReachesTheFunctionAndItsOutcomeIsTheStatus() throws Exception {
        try (FunctionServer server = new FunctionServer(Map.of(), "-DisDev=true")) {
            server.init(FunctionServer.functionPackage("{\"deployment\": {\"type\": \"event\"}, \"main\": \"OnEvent\"}", List.of(ON_EVENT)));
            // The origin event_bus is not in the body, so the runtime is expected to supply it for
            // event calls; the other parts of the expected string come from eventBody's fixed
            // fields.
            String seen = "event_bus/7/Datastore/Insert/bus/";
            assertEquals(200, server.send("POST", "/", eventBody("{\"expect\": \"" + seen + "42/1700000000000\"}", "\"source_entity_id\": 42,")).statusCode());
            // Without source_entity_id the handler sees null, so the expected string carries the
            // text null in that place.
            assertEquals(200, server.send("POST", "/", eventBody("{\"expect\": \"" + seen + "null/1700000000000\"}", "")).statusCode());
            // As for cron, FAILURE gives 530, a null status gives 531 and a thrown exception gives
            // 532.
            assertEquals(530, server.send("POST", "/", eventBody("{\"expect\": \"other\"}", "")).statusCode());
            assertEquals(531, server.send("POST", "/", eventBody("{\"outcome\": \"null\"}", "")).statusCode());
            assertEquals(532, server.send("POST", "/", eventBody("{\"outcome\": \"throw\"}", "")).statusCode());
        }
    }
}
