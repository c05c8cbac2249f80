/*
 * Runs the same confirmation flow as ConfirmDialogHandler, but reports MESSENGER_RESERVATION as
 * its next handler type.
 */
package com.belvaren.monetize.handlers.sms;

import com.belvaren.monetize.core.HandlerType;

public class NoSmsConfirmDialogHandler extends ConfirmDialogHandler {
    @Override
    public HandlerType getNextHandlerType() {
        return HandlerType.MESSENGER_RESERVATION;
    }
}
