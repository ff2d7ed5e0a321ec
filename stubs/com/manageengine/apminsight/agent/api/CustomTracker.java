/*
 * Stand-in for the monitoring agent's API, which this project does not use: it records what the
 * runtime gives it in a log line and nothing more.
 */
package com.manageengine.apminsight.agent.api;

import java.util.logging.Logger;

public class CustomTracker {

    private static final Logger LOGGER = Logger.getLogger(CustomTracker.class.getName());

    public static void setTransactionName(String transactionName) {
        LOGGER.info("Transaction name: " + transactionName);
    }

    public static void addParameter(String key, String value) {
        LOGGER.info("Transaction parameter: " + key + " = " + value);
    }
}
