/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.advanced;

/**
 * An Advanced I/O or App Logic function implements this and has a public
 * {@code void runner(HttpServletRequest request, HttpServletResponse response)}; the runtime finds
 * it by reflection.
 */
public interface CatalystAdvancedIOHandler {
}
