/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.impl;

import com.catalyst.Context;

public class DefaultContext implements Context {

    private final String functionName;
    private final Long maxExecutionTimeMs;
    private String origin;

    public DefaultContext(String functionName, Long maxExecutionTimeMs) {
        this.functionName = functionName;
        this.maxExecutionTimeMs = maxExecutionTimeMs;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    @Override
    public Long getMaxExecutionTimeMs() {
        return maxExecutionTimeMs;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
