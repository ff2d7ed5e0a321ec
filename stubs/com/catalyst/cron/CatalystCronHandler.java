/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.cron;

/**
 * A cron function implements this and has a public
 * {@code CRON_STATUS handleCronExecute(CronRequest request, Context context)}; the runtime finds it
 * by reflection.
 */
public interface CatalystCronHandler {
}
