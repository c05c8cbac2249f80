/*
 * Chooses the next step of a purchase by whether the app's manifest declares SMS permissions. With
 * them, MCOMMERCE goes to the HTTP/SMS/error switch and SMS goes straight to sending an SMS;
 * without them, the purchase falls back to messenger reservation.
 */
package com.belvaren.monetize.handlers.reservation;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.util.ServiceUtils;

/**
 * Проверяет данное приложение на наличие в {@link Manifest.xml} разрешений
 * {@link Manifest.permission.SEND_SMS}.
 */
public class CheckPermissionsHandler extends Handler {

    /**
     * {@inheritDoc}
     */
    @Override
    public HandlerType getHandlerType() {
        return HandlerType.CHECK_PERMISSIONS;
    }

    @Override
    public void run() {
        ServiceUtils utils = new ServiceUtils(getContext());
        if (utils.hasSmsPermissionsInManifest()) {
            // A payment method other than MCOMMERCE or SMS leaves the next handler type unset, but
            // the job still finishes below.
            if (getPaymentMethod() == PaymentMethod.MCOMMERCE) {
                setNextHandlerType(HandlerType.MC_SWITCH_HTTP_OR_SMS_OR_ERROR);
            } else if (getPaymentMethod() == PaymentMethod.SMS) {
                setNextHandlerType(HandlerType.SMS_CHANNEL_SEND_SMS);
            }
        } else {
            setNextHandlerType(HandlerType.MESSENGER_RESERVATION);
        }
        sendEventToRunner(HandlerState.JOB_FINISHED);
    }

}
