/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.basic;

public interface BasicIO {

    /**
     * A key of the JSON body or a query parameter; a repeated query parameter gives a String[].
     */
    Object getParameter(String key);

    void write(String output);

    void setStatus(Integer status);
}
