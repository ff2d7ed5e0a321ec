/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.cron;

public enum CRON_STATUS {

    SUCCESS(200),
    FAILURE(530);

    int status;

    CRON_STATUS(int status) {
        this.status = status;
    }

    /**
     * The HTTP status the runtime answers with.
     */
    public Integer getStatus() {
        return status;
    }
}
