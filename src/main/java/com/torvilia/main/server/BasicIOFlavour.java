/*
 * Runs basic-IO functions. The request's JSON body and its query or form parameters are merged
 * into one parameter map, and the user class's runner(Context, BasicIO) is called with that map.
 * Whatever the function wrote into its BasicIO is returned as a JSON object under the key
 * "output". State passes between calls through two fields: getExecutionMethod stores the class
 * name and validateParameters stores the map, so both must run before invokeMethod on the same
 * instance.
 */
package com.torvilia.main.server;

import com.catalyst.Context;
import com.catalyst.basic.BasicIO;
import com.catalyst.basic.ZCFunction;
import com.catalyst.basic.impl.DefaultBasicIO;
import com.catalyst.impl.DefaultContext;
import com.torvilia.main.server.interfaces.FunctionFlavour;
import com.torvilia.main.util.CommonProperties;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the execution flavour for basic io functions.
 *
 */
class BasicIOFlavour implements FunctionFlavour {

    /**
     * Starts empty, so a call to invokeMethod without validateParameters hands the function no
     * parameters.
     */
    private Map<String, Object> parameterMap = new HashMap<String, Object>();
    private String mainClassName;

    private Map<String, Object> getParameterMap(){
        return parameterMap;
    }

    private String getMainClassName(){
        return mainClassName;
    }

    private void setMainClassName(String mainClassName){
        this.mainClassName = mainClassName;
    }
    private void setParameterMap(Map<String, Object> parameterMap){
        this.parameterMap = parameterMap;
    }

    @Override
    public Method getExecutionMethod(Class classObj) throws Exception {
        ServerUtil.checkIfChildClass(classObj, ZCFunction.class);
        // Kept for the DefaultContext that invokeMethod builds.
        setMainClassName(classObj.getName());
        return classObj.getMethod("runner", Context.class, BasicIO.class);
    }

    @Override
    public void validateParameters(HttpServletRequest request) throws Exception {
        String requestBody = ServerUtil.convertInputStreamToString(request.getInputStream());
        Map<String, Object> parameterMap = new HashMap<String, Object>();

        // A missing or blank body adds nothing. A body that is not a JSON object is rejected as
        // invalid function input.
        if (requestBody != null && !requestBody.trim().isEmpty()) {
            try {
                JSONObject requestJSON = new JSONObject(requestBody);
                Iterator requestJSONIter = requestJSON.keys();
                while (requestJSONIter.hasNext()) {
                    String key = requestJSONIter.next().toString();
                    parameterMap.put(key, requestJSON.get(key));
                }
            } catch (JSONException e) {
                throw new ServerException(ServerException.EXCEPTION_MESSAGE.INVALID_FUNCTION_INPUT);
            }
        }
        // Query and form parameters are applied after the body, so one with the same key replaces
        // the body value; for example, body {"a":5} with ?a=x gives a = "x".
        Iterator requestParameterMapIterator = request.getParameterMap().entrySet().iterator();
        while (requestParameterMapIterator.hasNext()) {
            Map.Entry<String, String[]> entry = (Map.Entry<String, String[]>) requestParameterMapIterator.next();
            String key = entry.getKey();

            // A parameter sent more than once keeps every value as a String array, so ?a=1&a=2
            // gives a = ["1","2"]. A single value is stored as a plain String.
            if (entry.getValue() != null && entry.getValue().length > 1) {
                parameterMap.put(key, entry.getValue());
            } else {
                parameterMap.put(key, entry.getValue()[0]);
            }
        }
        setParameterMap(parameterMap);
    }

    @Override
    public void invokeMethod(Method method, Object mainClassInstance, HttpServletRequest req, HttpServletResponse res) throws Exception {
        DefaultBasicIO basicIO = new DefaultBasicIO();
        basicIO.setParameterMap(parameterMap);
        // 15000 is passed to DefaultContext as this function's maximum execution time.
        Long maxBasicIOFunctionExecutionTime = 15000L;
        DefaultContext basicIOContext = new DefaultContext(getMainClassName(), maxBasicIOFunctionExecutionTime);
        method.invoke(mainClassInstance, basicIOContext, basicIO);
        JSONObject outputJson = new JSONObject();
        outputJson.put("output", basicIO.getBuilder().toString());
        // The status is whatever the function set on its BasicIO, and the output text is
        // everything it appended to the builder.
        res.setStatus(basicIO.getStatus());
        res.setContentType("application/json");
        res.getOutputStream().write(outputJson.toString().getBytes());
        res.getOutputStream().close();
    }

    @Override
    public void handleException(Exception e, HttpServletRequest req, HttpServletResponse res) throws Exception {
        ServerUtil.USER_LOGGER.log(Level.SEVERE, "Function execution error", e.getCause() != null ? e.getCause() : e);
        ServerUtil.sendErrorResponse(CommonProperties.getStackTraceAsString(e.getCause() != null ? e.getCause() : e), 500, res);
    }
}
