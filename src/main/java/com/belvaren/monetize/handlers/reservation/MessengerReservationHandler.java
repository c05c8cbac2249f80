/*
 * Runs a reservation purchase for apps that cannot send SMS themselves. run reads the best MCC/MNC
 * and requests a reservation on a worker thread under the purchase's transaction id. On success
 * the expiry timer starts and a confirm dialog shows the service number. Confirming opens an SMS
 * app, prefilled with the reserved number and code for the user to send, then waits for the
 * transaction status, whose response the base class forwards. Cancelling, a bad reservation
 * response or expiry end the job with an error state.
 */
package com.belvaren.monetize.handlers.reservation;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belvaren.monetize.core.HandlerEvent;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.core.SystemEvent;
import com.belvaren.monetize.entity.result.ReservationResult;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.view.MonetizePayActivity;

/**
 * Страница, который срабатывает в том случае, если отсутствует разрешение на отправку SMS
 * {@link Manifest.permission.SEND_SMS}.
 */
public class MessengerReservationHandler extends BaseReservationHandler {

    private static final String TAG = MessengerReservationHandler.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public HandlerType getHandlerType() {
        return HandlerType.MESSENGER_RESERVATION;
    }

    @Override
    public void onSystemEvent(SystemEvent event) {
        Log.d(TAG, "onSystemEvent type=" + event.eventType);
        switch (event.eventType) {
            case UI_CONFIRM_PAY_DIALOG_USER_CONFIRM: {
                // Both status requests use the reservation's MCC/MNC. Because the first call
                // registers the transaction under the same eventId, the second call only
                // reattaches the listener.
                requestTransactionStatus(getReservationResult().getMcc(), getReservationResult().getMnc(), getReservationResult().getEventId());

                // The user sends this message themselves from the SMS app.
                runMessenger(getReservationResult().getServiceNumber(), getReservationResult().getCode());

                getRunner().getService().getToastManager().addToastMessage(
                        Settings.getString(toast_reservation_start, getContext()));
                requestTransactionStatus(getReservationResult().getMcc(), getReservationResult().getMnc(), getReservationResult().getEventId());
                break;
            }
            case UI_CONFIRM_PAY_DIALOG_USER_CANCEL: {
                // Ends the wait for the reservation's transaction and stops the timer before
                // reporting the cancel.
                stopTimer();
                setErrorHandlerType(getPaymentMethod(), PaymentState.CANCELLED, PaymentStateDetails.PAY_USER_CANCEL);
                sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
                break;
            }
            default:
                logging.log("ConfirmDialogHandler::onSystemEvent: It shouldn't happened. eventType:" + event.eventType);
        }
    }

    @Override
    public void run() {
        // init may already end the job with DELEGATED_OPERATORS_NOT_FOUND and return false; then
        // no reservation is requested.
        setState(HandlerState.WAITING_FOR_EVENT);
        boolean canContinue = init();
        if (canContinue) {
            ServiceUtils utils = new ServiceUtils(getContext());
            String mcc = utils.getBestMcc();
            String mnc = utils.getBestMnc();

            // The reservation is keyed by the purchase's own transaction id. Its result comes back
            // through onReservationResultReceived on the worker thread.
            requestReservationResult(mcc, mnc, getTransactionId());
        }
    }

    private void runMessenger(String address, String body) {
        // For MCOMMERCE the number gets a leading plus, so address 1234 becomes smsto:+1234; other
        // methods use it unchanged.
        String uriStr = getPaymentMethod() == PaymentMethod.MCOMMERCE ? "+" + address : address;
        Uri uri = Uri.parse("smsto:" + uriStr);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", body);
        // Android requires this flag to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Override
    protected void onReservationResultReceived(ReservationResult reservationResult) {
        super.onReservationResultReceived(reservationResult);
        // Only a successful result starts the timer and shows the dialog. Because startTimer
        // checks expiry at once, an already expired reservation is finalized right away with
        // RESERVATION_TIMEOUT.
        if (reservationResult.isSuccess()) {
            startTimer();
            MonetizePayActivity.showConfirmDialog(getContext(), getPayArguments(), reservationResult.getServiceNumber());
        } else {
            finalizeHandlerWithError(PaymentStateDetails.API_BAD_RESPONSE);
        }
    }

    @Override
    public void onTimer(long currentCount, boolean isComplete) {
        super.onTimer(currentCount, isComplete);
        // On timeout the base call has already stopped the timer and interrupted the transaction;
        // this adds the RESERVATION_TIMEOUT result.
        if (getReservationResult().timeIsUp()) {
            finalizeHandlerWithError(PaymentStateDetails.RESERVATION_TIMEOUT);
        }
    }

    /**
     * Shared by the bad-response and timeout paths: marks the payment FAILED with the given detail
     * and ends the job.
     */
    private void finalizeHandlerWithError(PaymentStateDetails paymentStateDetails) {
        setErrorHandlerType(getPaymentMethod(), PaymentState.FAILED, paymentStateDetails);
        sendEventToRunner(HandlerState.JOB_FINISHED);
    }
}
