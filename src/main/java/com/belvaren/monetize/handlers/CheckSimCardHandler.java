/*
 * Picks the next step of the payment chain from the SIM state and the payment method. When the SIM
 * is ready, SMS payments go on to tariff lookup and MCOMMERCE goes on to a permission check. A SIM
 * in any other state leads to the no-SIM path. The handler then tells the runner that its job is
 * finished.
 */
package com.belvaren.monetize.handlers;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerEvent;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;

public class CheckSimCardHandler extends Handler {

    @Override
    public HandlerType getHandlerType() {
        return HandlerType.CHECK_SIM_CARD;
    }

    @Override
    public void run() {
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // With a ready SIM and a payment method other than SMS or MCOMMERCE, this code sets no
            // next handler type before it finishes.
            switch (getPaymentMethod()) {
                case SMS:
                    setNextHandlerType(HandlerType.FIND_TARIFF);
                    break;
                case MCOMMERCE:
                    setNextHandlerType(HandlerType.CHECK_PERMISSIONS);
                    break;
            }
        } else {
            setNextHandlerType(HandlerType.PAY_WITHOUT_SIM_CARD);
        }
        sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
    }

}
