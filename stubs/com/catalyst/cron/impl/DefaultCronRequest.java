/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.cron.impl;

import com.catalyst.cron.CronRequest;

import java.util.Map;

import org.json.JSONObject;

public class DefaultCronRequest implements CronRequest {

    private JSONObject projectDetails;
    private JSONObject cronDetails;
    private Map<String, Object> cronParam;
    private Integer remainingExecutionCount;

    @Override
    public JSONObject getProjectDetails() {
        return projectDetails;
    }

    public void setProjectDetails(JSONObject projectDetails) {
        this.projectDetails = projectDetails;
    }

    @Override
    public JSONObject getCronDetails() {
        return cronDetails;
    }

    public void setCronDetails(JSONObject cronDetails) {
        this.cronDetails = cronDetails;
    }

    @Override
    public Map<String, Object> getCronParam() {
        return cronParam;
    }

    public void setCronParam(Map<String, Object> cronParam) {
        this.cronParam = cronParam;
    }

    @Override
    public Integer getRemainingExecutionCount() {
        return remainingExecutionCount;
    }

    public void setRemainingExecutionCount(Integer remainingExecutionCount) {
        this.remainingExecutionCount = remainingExecutionCount;
    }
}
