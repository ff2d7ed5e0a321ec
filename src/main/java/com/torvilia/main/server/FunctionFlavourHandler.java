/*
 * Holds one request's servlet objects, flavour and user class. executeFunction runs the function
 * by choosing a FunctionFlavour and then calling its getExecutionMethod, validateParameters and
 * invokeMethod in that order, on a new instance of the user class. A fresh flavour object is made
 * on each call, so the state that flavours keep between these steps is never shared between
 * requests.
 */
package com.torvilia.main.server;

import com.torvilia.main.server.interfaces.FunctionFlavour;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class FunctionFlavourHandler {

    private ServerConstants.FUNCTION_FLAVOUR flavour;
    private Class mainClass;
    private HttpServletRequest req;
    private HttpServletResponse res;

    HttpServletRequest getReq() {
        return req;
    }

    void setReq(HttpServletRequest req) {
        this.req = req;
    }

    public HttpServletResponse getRes() {
        return res;
    }

    public void setRes(HttpServletResponse res) {
        this.res = res;
    }

    ServerConstants.FUNCTION_FLAVOUR getFlavour() {
        return flavour;
    }

    void setFlavour(ServerConstants.FUNCTION_FLAVOUR flavour) {
        this.flavour = flavour;
    }

    Class getMainClass() {
        return mainClass;
    }

    void setMainClass(Class mainClass) {
        this.mainClass = mainClass;
    }

    FunctionFlavourHandler(HttpServletRequest req, HttpServletResponse res,  ServerConstants.FUNCTION_FLAVOUR flavour, Class mainClass){
        setReq(req);
        setRes(res);
        setFlavour(flavour);
        setMainClass(mainClass);
    }

    public void executeFunction() throws Exception {
        FunctionFlavour flavour = null;

        switch (getFlavour()) {
            // APP_LOGIC and ADVANCED_IO_FUNCTION both use AdvancedIOFlavour, so app logic needs
            // the same runner signature.
            case APP_LOGIC:
                flavour = new AdvancedIOFlavour();
                break;
            case ADVANCED_IO_FUNCTION:
                flavour = new AdvancedIOFlavour();
                break;
            case BASIC_IO_FUNCTION:
                flavour = new BasicIOFlavour();
                break;
            case CRON_FUNCTION:
                flavour = new CronFlavour();
                break;
            case EVENT_FUNCTION:
                flavour = new EventFlavour();
                break;
            case INTEGRATION_FUNCTION:
                flavour = new IntegrationFlavour();
                break;
            // A flavour without a handler here, such as stream, is answered as invalid.
            default:
                throw new ServerException(ServerException.EXCEPTION_MESSAGE.INVALID_FLAVOUR, getFlavour().getFlavourName());
        }

        Method method = null;
        try {
            method = flavour.getExecutionMethod(getMainClass());
        }
        catch (NoSuchMethodException e){
            throw new ServerException(ServerException.EXCEPTION_MESSAGE.METHOD_NOT_FOUND);
        }
        // Validation runs before the instance is created. Its exceptions, like those from
        // newInstance, go to the caller, not to the flavour's handleException.
        flavour.validateParameters(getReq());
        // newInstance needs an accessible no-argument constructor on the user class.
        Object mainClassInstance = getMainClass().newInstance();
        try {
            flavour.invokeMethod(method, mainClassInstance, getReq(), getRes());
        }
        catch(Exception e){
            // Only failures inside invokeMethod reach this point, and each flavour decides the
            // status and body it sends back.
            flavour.handleException(e, getReq(), getRes());
        }
    }
}
