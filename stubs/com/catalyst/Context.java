/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst;

/**
 * What a function learns of the call it runs in.
 */
public interface Context {

    String getFunctionName();

    Long getMaxExecutionTimeMs();

    /**
     * Who started the call, such as "event_bus"; null when the runtime does not say.
     */
    String getOrigin();
}
