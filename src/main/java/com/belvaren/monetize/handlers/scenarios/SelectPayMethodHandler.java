/*
 * Applies a payment method taken from the handler's values and stores the updated pay arguments in
 * the runtime storage. It then routes to the no-SIM payment path or to the confirmation dialog,
 * depending on the VAL_NO_SIM flag. With no method value present, the run ends with a failed,
 * payment-method-unavailable result for the method already in the pay arguments.
 */
package com.belvaren.monetize.handlers.scenarios;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;

public class SelectPayMethodHandler extends Handler {

    /**
     * Keys read through getValue: VAL_NO_SIM holds a Boolean and VAL_PAYMENT_METHOD a
     * PaymentMethod.
     */
    public static final String VAL_NO_SIM = "VAL_NO_SIM";
    public static final String VAL_PAYMENT_METHOD = "VAL_PAYMENT_METHOD";

    @Override
    public HandlerType getHandlerType() {
        return HandlerType.SELECT_PAY_METHOD;
    }

    @Override
    public void run() {
        PaymentMethod paymentMethod = getValue(VAL_PAYMENT_METHOD, PaymentMethod.class);
        if (paymentMethod != null) {
            getPayArguments().setPayMethod(paymentMethod);
            // Stored for the handlers that follow, which read their arguments from the storage.
            getPayArguments().addToMap(getRunner().getRuntimeStorage());
            // Unboxed into a primitive, so a value under VAL_NO_SIM has to be present whenever a
            // payment method is.
            boolean isNoSim = getValue(VAL_NO_SIM, Boolean.class);
            if (isNoSim) {
                setNextHandlerType(HandlerType.PAY_WITHOUT_SIM_CARD);
            } else {
                setNextHandlerType(HandlerType.CONFIRM_DIALOG);
            }
            sendEventToRunner(HandlerState.JOB_FINISHED);

        } else {
            // No new method was supplied, so the error is reported against the method the pay
            // arguments already hold.
            setErrorHandlerType(getPayArguments().getPayMethod(),
                    PaymentState.FAILED,
                    PaymentStateDetails.PAYMENT_METHOD_UNAVAILABLE);
            sendEventToRunner(HandlerState.JOB_FINISHED);
        }

    }
}
