/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.advanced;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Hands every call on to the response it wraps.
 */
public class AdvancedIOHttpServletResponse extends HttpServletResponseWrapper {

    public AdvancedIOHttpServletResponse(HttpServletResponse response) {
        super(response);
    }
}
