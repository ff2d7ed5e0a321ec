/*
 * Runs integration functions. It puts the server config into a thread-local, parses the body as a
 * JSON object into a ZCIntegRequest and calls the user class's runner(ZCIntegRequest). It then
 * copies the returned response's content type, status and body to the servlet response. Parsing
 * happens inside invokeMethod, so a body that is not a JSON object is handled like any other
 * failure: it is logged and answered as a 500 carrying the stack trace.
 */
package com.torvilia.main.server;

import com.catalyst.config.ZCThreadLocal;
import com.catalyst.integ.CatalystIntegFunctionHandler;
import com.catalyst.integ.ZCIntegRequest;
import com.catalyst.integ.ZCIntegResponse;
import com.torvilia.main.server.interfaces.FunctionFlavour;
import com.torvilia.main.util.CommonProperties;

import java.lang.reflect.Method;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This class represents the execution flavour for integration functions.
 *
 */
public class IntegrationFlavour implements FunctionFlavour {

    @Override
    public Method getExecutionMethod(Class classObj) throws Exception{
        ServerUtil.checkIfChildClass(classObj, CatalystIntegFunctionHandler.class);
        return classObj.getMethod("runner", ZCIntegRequest.class);
    }

    @Override
    public void validateParameters(HttpServletRequest req) throws Exception{
    }

    @Override
    public void invokeMethod(Method method, Object mainClassInstance, HttpServletRequest req, HttpServletResponse res) throws Exception{
        // The config is stored under CONFIG_JSON before the call, so code the function runs on
        // this thread can read it.
        ZCThreadLocal.putValue("CONFIG_JSON", ServerUtil.configJson);
        ZCIntegRequest integRequest = new ZCIntegRequest();
        integRequest.setRequestBody(new JSONObject(ServerUtil.convertInputStreamToString(req.getInputStream())));
        ZCIntegResponse integResponse = (ZCIntegResponse) method.invoke(mainClassInstance, integRequest);
        // A null return is replaced by a default ZCIntegResponse, whose defaults then supply the
        // content type, status and body.
        integResponse = integResponse == null ? new ZCIntegResponse() : integResponse;
        res.setContentType(integResponse.getContentType());
        res.setStatus(integResponse.getStatus());
        // String.valueOf writes a null body as the text "null", and getBytes uses the platform
        // default charset.
        res.getOutputStream().write(String.valueOf(integResponse.getResponseBody()).getBytes());
        res.getOutputStream().close();
    }

    @Override
    public void handleException(Exception e, HttpServletRequest req, HttpServletResponse res) throws Exception{
        ServerUtil.USER_LOGGER.log(Level.SEVERE, "Function execution error", e.getCause() != null ? e.getCause() : e);
        String exceptionTrace = CommonProperties.getStackTraceAsString(e.getCause() != null ? e.getCause() : e);
        res.setStatus(500);
        res.getWriter().write(exceptionTrace);
    }
}
