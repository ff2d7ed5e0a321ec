/*
 * Runs cron functions. validateParameters parses the JSON body into a DefaultCronRequest, and
 * invokeMethod passes it with a fresh DefaultContext to the user class's
 * handleCronExecute(CronRequest, Context), turning the returned CRON_STATUS into the HTTP status.
 * The class name saved by getExecutionMethod and the request saved by validateParameters live in
 * fields, so the three calls must run in that order on one instance. Nothing is written to the
 * response body; the status code alone reports the outcome.
 */
package com.torvilia.main.server;

import com.catalyst.Context;
import com.catalyst.cron.CRON_STATUS;
import com.catalyst.cron.CatalystCronHandler;
import com.catalyst.cron.CronRequest;
import com.catalyst.cron.impl.DefaultCronRequest;
import com.catalyst.impl.DefaultContext;
import com.torvilia.main.server.interfaces.FunctionFlavour;

import java.lang.reflect.Method;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This class represents the execution flavour for cron functions.
 *
 */
class CronFlavour implements FunctionFlavour {

    private static final String CRON_DETAILS_JSON_NAME = "cron_details";
    private static final String PROJECT_DETAILS_JSON_NAME = "project_details";
    private static final String REMAINING_COUNT_JSON_NAME = "remaining_count";
    private static final String DATA_JSON_NAME = "data";

    private DefaultCronRequest cronRequest = new DefaultCronRequest();
    private String mainClassName;

    public String getMainClassName() {
        return mainClassName;
    }

    public void setMainClassName(String mainClassName) {
        this.mainClassName = mainClassName;
    }

    private DefaultCronRequest getCronRequest() {
        return cronRequest;
    }

    private void setCronRequest(DefaultCronRequest cronRequest) {
        this.cronRequest = cronRequest;
    }

    @Override
    public Method getExecutionMethod(Class classObj) throws Exception {
        ServerUtil.checkIfChildClass(classObj, CatalystCronHandler.class);
        setMainClassName(classObj.getName());
        return classObj.getMethod("handleCronExecute", CronRequest.class, Context.class);
    }

    @Override
    public void validateParameters(HttpServletRequest req) throws Exception{
        String cronBodyContent = ServerUtil.convertInputStreamToString(req.getInputStream());
        // An empty or non-JSON body throws here. project_details, cron_details, data and
        // remaining_count are all required, so a missing key or a wrong type below throws a
        // JSONException out of this method.
        JSONObject cronJson = new JSONObject(cronBodyContent);
        DefaultCronRequest cronRequest = new DefaultCronRequest();

        cronRequest.setProjectDetails(cronJson.getJSONObject(PROJECT_DETAILS_JSON_NAME));
        cronRequest.setCronDetails(cronJson.getJSONObject(CRON_DETAILS_JSON_NAME));
        // The data object is converted to a map, which becomes the cron parameters.
        cronRequest.setCronParam(ServerUtil.jsonToMap(cronJson.getJSONObject(DATA_JSON_NAME)));
        cronRequest.setRemainingExecutionCount(cronJson.getInt(REMAINING_COUNT_JSON_NAME));
        setCronRequest(cronRequest);
    }

    @Override
    public void invokeMethod(Method method, Object mainClassInstance, HttpServletRequest req, HttpServletResponse res) throws Exception{
        // 300000 is passed to DefaultContext as the cron function's maximum execution time.
        Long maxCronFunctionExecutionTime = 300000L;
        DefaultContext cronContext = new DefaultContext(getMainClassName(), maxCronFunctionExecutionTime);
        CRON_STATUS cronStatus = null;
        Integer cronReturnStatus = 0;
        cronStatus = (CRON_STATUS)method.invoke(mainClassInstance, getCronRequest(), cronContext);
        // A null return is answered with 531 and FAILURE with 530. Any other status sends its own
        // code, so the caller can tell a missing result from a reported failure.
        if(cronStatus == null){
            cronReturnStatus = 531;
        }
        else if(cronStatus == CRON_STATUS.FAILURE){
            cronReturnStatus = 530;
        }
        else {
            cronReturnStatus = cronStatus.getStatus();
        }
        res.setStatus(cronReturnStatus);
    }

    @Override
    public void handleException(Exception e, HttpServletRequest req, HttpServletResponse res) throws Exception{
        ServerUtil.USER_LOGGER.log(Level.SEVERE, "Function execution error", e.getCause() != null ? e.getCause() : e);
        // Any exception from the call is logged and then answered with 532 and no body.
        res.setStatus(532);
    }


}
