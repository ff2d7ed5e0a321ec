/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.event.impl;

import com.catalyst.event.EventRequest;

import org.json.JSONObject;

public class DefaultEventRequest implements EventRequest {

    private Object data;
    private JSONObject projectDetails;
    private String source;
    private String action;
    private JSONObject eventBusDetails;
    private Long sourceEntityId;
    private Long time;

    @Override
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public JSONObject getProjectDetails() {
        return projectDetails;
    }

    public void setProjectDetails(JSONObject projectDetails) {
        this.projectDetails = projectDetails;
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public JSONObject getEventBusDetails() {
        return eventBusDetails;
    }

    public void setEventBusDetails(JSONObject eventBusDetails) {
        this.eventBusDetails = eventBusDetails;
    }

    @Override
    public Long getSourceEntityId() {
        return sourceEntityId;
    }

    public void setSourceEntityId(Long sourceEntityId) {
        this.sourceEntityId = sourceEntityId;
    }

    @Override
    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
