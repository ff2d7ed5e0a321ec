/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.cron;

import java.util.Map;

import org.json.JSONObject;

public interface CronRequest {

    JSONObject getProjectDetails();

    JSONObject getCronDetails();

    /**
     * The keys of the cron's data.
     */
    Map<String, Object> getCronParam();

    Integer getRemainingExecutionCount();
}
