/*
 * Last step of a successful payment: it logs, names no next handler and reports the job as
 * finished to the runner.
 */
package com.belvaren.monetize.handlers;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerEvent;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;

/**
 * Just finish everything here.
 */
public class HappyEndHandler extends Handler {

    @Override
    public HandlerType getHandlerType() {
        return HandlerType.HAPPY_END;
    }

    @Override
    public void run() {
        logging.log("Happy end!!! =)");
        // A null next type means no further handler is named after this one.
        setNextHandlerType(null);
        sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
    }
}
