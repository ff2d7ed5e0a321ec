/*
 * Runs advanced-IO functions, and through the dispatcher app-logic functions too, by calling the
 * user class's runner(HttpServletRequest, HttpServletResponse) reflectively with Catalyst request
 * and response wrappers, so the function writes its own reply. It keeps no state and checks no
 * input. Any failure during the call is logged and answered as a 500 whose body is the stack
 * trace.
 */
package com.torvilia.main.server;

import com.catalyst.advanced.AdvancedIOHttpServletRequest;
import com.catalyst.advanced.AdvancedIOHttpServletResponse;
import com.catalyst.advanced.CatalystAdvancedIOHandler;
import com.torvilia.main.server.interfaces.FunctionFlavour;
import com.torvilia.main.util.CommonProperties;

import java.lang.reflect.Method;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class represents the execution flavour for advanced io functions.
 *
 */
class AdvancedIOFlavour implements FunctionFlavour {

    @Override
    public Method getExecutionMethod(Class classObj) throws Exception{
        // The class is checked against CatalystAdvancedIOHandler before runner is looked up.
        ServerUtil.checkIfChildClass(classObj, CatalystAdvancedIOHandler.class);
        return classObj.getMethod("runner", HttpServletRequest.class, HttpServletResponse.class);
    }

    @Override
    public void validateParameters(HttpServletRequest req) throws Exception{

    }

    @Override
    public void invokeMethod(Method method, Object mainClassInstance, HttpServletRequest req, HttpServletResponse res) throws Exception{
        AdvancedIOHttpServletRequest request = new AdvancedIOHttpServletRequest(req);
        AdvancedIOHttpServletResponse response = new AdvancedIOHttpServletResponse(res);
        method.invoke(mainClassInstance, request, response);
    }

    @Override
    public void handleException(Exception e, HttpServletRequest req, HttpServletResponse res) throws Exception{
        // Method.invoke wraps anything the function throws in an InvocationTargetException, so the
        // cause, when present, is the function's own exception; that cause is what gets logged and
        // returned.
        ServerUtil.USER_LOGGER.log(Level.SEVERE, "Function execution error", e.getCause() != null ? e.getCause() : e);
        String exceptionTrace = CommonProperties.getStackTraceAsString(e.getCause() != null ? e.getCause() : e);
        // The status is set before the writer is used, so it is in place before any body text goes
        // out.
        res.setStatus(500);
        res.getWriter().write(exceptionTrace);
    }
}
