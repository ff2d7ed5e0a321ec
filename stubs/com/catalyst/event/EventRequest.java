/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.event;

import org.json.JSONObject;

public interface EventRequest {

    /**
     * The event's data as sent, or null when it had none.
     */
    Object getData();

    JSONObject getProjectDetails();

    String getSource();

    String getAction();

    JSONObject getEventBusDetails();

    /**
     * Null when the event names no source entity.
     */
    Long getSourceEntityId();

    Long getTime();
}
