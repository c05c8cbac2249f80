/*
 * Carries a handler's reported state to the runner, with an optional Bundle of extra arguments.
 * The state must be non-null; args may be null.
 */
package com.belvaren.monetize.core;

import android.os.Bundle;

import com.belvaren.monetize.util.Utils;

public class HandlerEvent {
    public final HandlerState state;
    public final Bundle args;

    public HandlerEvent(HandlerState state, Bundle optArgs) {
        Utils.requireNotNullObject(state);
        this.state = state;
        this.args = optArgs;
    }
    public HandlerEvent(HandlerState state) {
        Utils.requireNotNullObject(state);
        this.state = state;
        this.args = null;
    }
}
