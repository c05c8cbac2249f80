/*
 * Lifecycle states that a handler can hold or report to its runner.
 */
package com.belvaren.monetize.core;

public enum HandlerState {
    UNDEFINED,
    JOB_STARTED,
    JOB_FINISHED,
    WAITING_FOR_EVENT,
    INIT_STARTED,
    INIT_DONE
}
