package com.belvaren.monetize.core;

import android.os.Bundle;

/**
 * A system event is sent by the SDK to a handler
 * in order to inform it about some system internal event.
 */
public class SystemEvent {

    public final SystemEventType eventType;
    public final Bundle extra;

    public SystemEvent(SystemEventType eventType, Bundle extra) {
        this.eventType = eventType;
        this.extra = extra;
    }
}
