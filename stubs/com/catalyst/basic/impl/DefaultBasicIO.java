/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.basic.impl;

import com.catalyst.basic.BasicIO;

import java.util.HashMap;
import java.util.Map;

public class DefaultBasicIO implements BasicIO {

    private Map<String, Object> parameterMap = new HashMap<String, Object>();
    private final StringBuilder builder = new StringBuilder();
    private Integer status = 200;

    public void setParameterMap(Map<String, Object> parameterMap) {
        this.parameterMap = parameterMap;
    }

    @Override
    public Object getParameter(String key) {
        return parameterMap.get(key);
    }

    @Override
    public void write(String output) {
        builder.append(output);
    }

    /**
     * Everything the function wrote, in order.
     */
    public StringBuilder getBuilder() {
        return builder;
    }

    @Override
    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }
}
