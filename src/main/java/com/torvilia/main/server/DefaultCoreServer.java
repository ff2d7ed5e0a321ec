/*
 * Starts an embedded Jetty server on a configurable port and sends every path to ServletHandler
 * through a list of filters; by default the list holds only ThreadLocalFilter. Outside local
 * execution it also replaces the root logger's handlers with CoreLogHandler and reports the server
 * status as FRESH once Jetty is running.
 */
package com.torvilia.main.server;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * This class represents the default server implementation
 *
 */
public class DefaultCoreServer {

    private  Integer port = ServerConstants.PORT;
    private  ArrayList<Class<? extends Filter>> filterClass = new ArrayList<Class<? extends Filter>>() {{
        add(ThreadLocalFilter.class);
    }};

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getPort() {
        return port;
    }

    public ArrayList<Class<? extends Filter>> getFilterClass() {
        return filterClass;
    }

    public void setFilterClass(ArrayList<Class<? extends Filter>> filterClass) {
        this.filterClass = filterClass;
    }

    /**
     * The method used for initialising server
     *
     * @throws Exception
     */
    public void start() throws Exception {
        // Jetty's own logging is switched off through system properties before any Jetty object is
        // created, so the settings apply when Jetty starts.
        System.setProperty(ServerConstants.JETTY_LOG_LEVEL_PROP,
                ServerConstants.LEVEL_OFF_STRING);
        System.setProperty(ServerConstants.JETTY_LOG_ANNOUNCE_PROP,
                ServerConstants.BOOLEAN_FALSE_STRING);
        Server server = new Server(getPort());
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(ServletHandler.class.getName(), "/");
        for (Class<? extends Filter> filterClass : getFilterClass()) {
            // Filters run in list order and only for direct requests, not for forwards, includes
            // or error dispatches.
            handler.addFilter(filterClass, "/*", EnumSet.of(DispatcherType.REQUEST));
        }
        // Takes MAX_CONCURRENT_PERMITS permits from ServletHandler's shared semaphore before
        // starting. acquire blocks until that many permits are free.
        ServletHandler.semaphore.acquire(ServletHandler.MAX_CONCURRENT_PERMITS);
        server.setHandler(handler);
        server.start();
        // An unset FUNCTION_LOCAL_EXECUTION reads as false, so logging is redirected unless the
        // variable equals "true", ignoring case.
        if (!Boolean.valueOf(System.getenv(ServerConstants.FUNCTION_LOCAL_EXECUTION))) {
            configureLogger();
            ServerUtil.updateServerStatus(ServerConstants.SERVER_STATUS.FRESH);
        }
    }

    /**
     * Default server execution method.
     *
     * @param args string array from command runner
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        DefaultCoreServer server = new DefaultCoreServer();
        server.start();
    }

    /**
     * Configuring the logging module
     */
     public void configureLogger(){
        LogManager logManager = LogManager.getLogManager();
        // reset removes every existing handler, including the default console one, so records go
        // only to CoreLogHandler.
        logManager.reset();
        Logger rootLogger = logManager.getLogger("");
        CoreLogHandler handler = new CoreLogHandler();
        handler.setLevel(Level.ALL);
        rootLogger.addHandler(handler);
    }
}
