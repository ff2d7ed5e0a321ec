/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.advanced;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Hands every call on to the request it wraps.
 */
public class AdvancedIOHttpServletRequest extends HttpServletRequestWrapper {

    public AdvancedIOHttpServletRequest(HttpServletRequest request) {
        super(request);
    }
}
