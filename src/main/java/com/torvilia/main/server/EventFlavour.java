/*
 * Runs event functions. validateParameters parses the JSON body into a DefaultEventRequest.
 * invokeMethod passes that request, with a DefaultContext whose origin is "event_bus", to the user
 * class's handleEvent(EventRequest, Context) and maps the returned EVENT_STATUS to the HTTP
 * status. The class name from getExecutionMethod and the parsed request are kept in fields, so
 * getExecutionMethod, validateParameters and invokeMethod must run in that order on one instance.
 * The response carries only a status code.
 */
package com.torvilia.main.server;

import com.catalyst.Context;
import com.catalyst.event.CatalystEventHandler;
import com.catalyst.event.EVENT_STATUS;
import com.catalyst.event.EventRequest;
import com.catalyst.event.impl.DefaultEventRequest;
import com.catalyst.impl.DefaultContext;
import com.torvilia.main.server.interfaces.FunctionFlavour;

import java.lang.reflect.Method;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This class represents the execution flavour for event functions.
 *
 */
class EventFlavour implements FunctionFlavour {

    private static final String DATA_JSON_NAME = "data";
    private static final String EVENT_BUS = "event_bus";
    private static final String EVENT_BUS_DETAILS_JSON_NAME = "event_bus_details";
    private static final String SOURCE_ENTITY_ID_JSON_NAME = "source_entity_id";
    private static final String EVENT_TIME_JSON_NAME = "event_time";
    private static final String PROJECT_DETAILS_JSON_NAME = "project_details";
    private static final String SOURCE_JSON_NAME = "source";
    private static final String ACTION_JSON_NAME = "action";

    private DefaultEventRequest eventRequest = new DefaultEventRequest();
    private String mainClassName;

    private String getMainClassName() {
        return mainClassName;
    }

    private void setMainClassName(String mainClassName) {
        this.mainClassName = mainClassName;
    }

    private DefaultEventRequest getEventRequest() {
        return eventRequest;
    }

    private void setEventRequest(DefaultEventRequest eventRequest) {
        this.eventRequest= eventRequest;
    }

    @Override
    public Method getExecutionMethod(Class classObj) throws Exception {
        ServerUtil.checkIfChildClass(classObj, CatalystEventHandler.class);
        setMainClassName(classObj.getName());
        return classObj.getMethod("handleEvent", EventRequest.class, Context.class);
    }

    @Override
    public void validateParameters(HttpServletRequest req) throws Exception{
        String eventBodyContent = ServerUtil.convertInputStreamToString(req.getInputStream());
        JSONObject eventJson = new JSONObject(eventBodyContent);
        // A new request object is built on each call and replaces the field only after every
        // required key has been read, so a failed parse leaves the previous request in place.
        DefaultEventRequest eventRequest = new DefaultEventRequest();

        // data is optional and may be any JSON value; when it is absent, it is never set.
        if(eventJson.has(DATA_JSON_NAME)){
            eventRequest.setData(eventJson.get(DATA_JSON_NAME));
        }
        // project_details, source, action, event_bus_details and event_time are required, so a
        // missing key throws a JSONException out of this method instead of reaching
        // handleException.
        eventRequest.setProjectDetails(eventJson.getJSONObject(PROJECT_DETAILS_JSON_NAME));
        eventRequest.setSource(eventJson.getString(SOURCE_JSON_NAME));
        eventRequest.setAction(eventJson.getString(ACTION_JSON_NAME));
        eventRequest.setEventBusDetails(eventJson.getJSONObject(EVENT_BUS_DETAILS_JSON_NAME));
        // A missing source_entity_id is stored explicitly as null; a value that cannot be read as
        // a long throws.
        if(eventJson.has(SOURCE_ENTITY_ID_JSON_NAME)){
            eventRequest.setSourceEntityId(eventJson.getLong(SOURCE_ENTITY_ID_JSON_NAME));
        }
        else{
            eventRequest.setSourceEntityId(null);
        }
        eventRequest.setTime(eventJson.getLong(EVENT_TIME_JSON_NAME));
        setEventRequest(eventRequest);
    }

    @Override
    public void invokeMethod(Method method, Object mainClassInstance, HttpServletRequest req, HttpServletResponse res) throws Exception{
        // 300000 is passed to DefaultContext as the event function's maximum execution time.
        Long eventFunctionMaxExecutionTime = 300000L;
        DefaultContext eventContext = new DefaultContext(getMainClassName(), eventFunctionMaxExecutionTime);
        eventContext.setOrigin(EVENT_BUS);
        EVENT_STATUS eventStatus = null;
        Integer eventReturnStatus = 0;
        eventStatus = (EVENT_STATUS)method.invoke(mainClassInstance, getEventRequest(), eventContext);
        // A null return is answered with 531, FAILURE with 530, and any other status with its own
        // code, the same mapping the cron flavour uses.
        if(eventStatus == null){
            eventReturnStatus = 531;
        }
        else if(eventStatus == EVENT_STATUS.FAILURE){
            eventReturnStatus = 530;
        }
        else {
            eventReturnStatus = eventStatus.getStatus();
        }
        res.setStatus(eventReturnStatus);
    }

    @Override
    public void handleException(Exception e, HttpServletRequest req, HttpServletResponse res) throws Exception{
        ServerUtil.USER_LOGGER.log(Level.SEVERE, "Function execution error", e.getCause() != null ? e.getCause() : e);
        // Exceptions thrown by handleEvent arrive wrapped by Method.invoke, which is why the cause
        // is logged; the reply is 532 with no body.
        res.setStatus(532);
    }
}
