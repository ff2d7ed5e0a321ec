/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.integ;

/**
 * An integration function implements this and has a public
 * {@code ZCIntegResponse runner(ZCIntegRequest request)}; the runtime finds it by reflection.
 */
public interface CatalystIntegFunctionHandler {
}
