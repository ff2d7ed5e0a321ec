/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.basic;

/**
 * A Basic I/O function implements this and has a public
 * {@code void runner(Context context, BasicIO basicIO)}; the runtime finds it by reflection.
 */
public interface ZCFunction {
}
