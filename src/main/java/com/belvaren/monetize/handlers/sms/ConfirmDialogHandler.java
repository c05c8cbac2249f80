/*
 * Decides whether the user must confirm an SMS payment before permissions are checked. When SMS
 * permissions are declared and an entry in the current method's confirmation settings matches the
 * tariff's service number and needs client confirmation, a confirm dialog is shown and the handler
 * waits. Otherwise it goes straight to CHECK_PERMISSIONS. While waiting, a user-confirm event
 * continues to CHECK_PERMISSIONS and a user-cancel event ends the payment as cancelled.
 */
package com.belvaren.monetize.handlers.sms;

import android.text.TextUtils;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerEvent;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.core.SystemEvent;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.confirmation.ConfirmationSettings;
import com.belvaren.monetize.entity.settings.tariff.Tarrif_8;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.view.MonetizePayActivity;

import java.util.List;

public class ConfirmDialogHandler extends Handler {

    @Override
    public HandlerType getHandlerType() {
        return HandlerType.CONFIRM_DIALOG;
    }

    @Override
    public void run() {
        // Set before any branch so that onSystemEvent will act on the dialog's result; the
        // no-dialog path finishes the job at once instead.
        setState(HandlerState.WAITING_FOR_EVENT);
        final ServiceUtils serviceUtils = new ServiceUtils(getContext());
        if (serviceUtils.hasSmsPermissionsInManifest()) {
            // ask the user only when the settings for this service number require client confirmation
            List<ConfirmationSettings> list = Settings.getConfirmationSettings(getPaymentMethod().ordinal(), getContext());
            for (ConfirmationSettings cf : list) {
                // getServiceNumber parses the stored tariff JSON again on every iteration of this
                // loop.
                if (cf.getService_number().equals(getServiceNumber())) {
                    if (cf.getClient_confirmation_needed()) {
                        MonetizePayActivity.showConfirmDialog(getContext(), getPayArguments(), getServiceNumber(), false);
                        // Returns while the state is still WAITING_FOR_EVENT, so the job finishes
                        // only when a dialog result reaches onSystemEvent.
                        return;
                    }
                }
            }
        }

        setNextHandlerType(HandlerType.CHECK_PERMISSIONS);
        sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
    }

    /**
     * Reads the tariff JSON stored under Tarrif_8.TAG; when it is absent or empty, this returns an
     * empty string instead of null.
     */
    private String getServiceNumber() {
        String tariffJson = getValue(Tarrif_8.TAG, String.class);
        String serviceNumber;
        if (TextUtils.isEmpty(tariffJson)) {
            serviceNumber = "";
        } else {
            Tarrif_8 tariff = Tarrif_8.newInstance(tariffJson);
            serviceNumber = tariff.getService_number();
        }
        return serviceNumber;
    }

    @Override
    public void onSystemEvent(SystemEvent event) {
        // Events are ignored unless run has set WAITING_FOR_EVENT.
        if (getState() == HandlerState.WAITING_FOR_EVENT) {
            switch (event.eventType) {
                case UI_CONFIRM_PAY_DIALOG_USER_CONFIRM:
                    setNextHandlerType(HandlerType.CHECK_PERMISSIONS);
                    sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
                    break;
                case UI_CONFIRM_PAY_DIALOG_USER_CANCEL:
                    setErrorHandlerType(getPaymentMethod(),
                            PaymentState.CANCELLED,
                            PaymentStateDetails.PAY_USER_CANCEL);
                    sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
                    break;
                // Other event types are only logged and leave the handler waiting, with no runner
                // event sent.
                default:
                    logging.log("ConfirmDialogHandler::onSystemEvent: It shouldn't happened. eventType:" + event.eventType);
            }
        }
    }
}
