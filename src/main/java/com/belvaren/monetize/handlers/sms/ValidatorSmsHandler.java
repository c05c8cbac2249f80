/*
 * Applies the shared validation of ValidatorBaseHandler to an SMS payment and names CHECK_SIM_CARD
 * as the handler that follows a successful validation.
 */
package com.belvaren.monetize.handlers.sms;

import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.handlers.ValidatorBaseHandler;

public class ValidatorSmsHandler extends ValidatorBaseHandler {
    @Override
    public HandlerType getHandlerType() {
        return HandlerType.VALIDATOR_SMS;
    }

    @Override
    public HandlerType getHandlerTypeOnValidSuccess() {
        return HandlerType.CHECK_SIM_CARD;
    }
}
