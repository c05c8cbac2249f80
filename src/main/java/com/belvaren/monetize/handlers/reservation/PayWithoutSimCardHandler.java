/*
 * Lets a user reserve a purchase on a chosen region and operator instead of the device's own
 * network. run opens a reservation dialog. Each region and operator choice requests a new
 * reservation, whose result is broadcast locally to ReservationFragment. A successful result
 * starts a timer that broadcasts the remaining time every second and fails the job once the
 * reservation expires. Checking the status polls the transaction under the reservation's event id,
 * and a user cancel is sent out as a CANCELLED purchase response.
 */
package com.belvaren.monetize.handlers.reservation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.core.PurchaseResponse;
import com.belvaren.monetize.core.SystemEvent;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.result.ReservationResult;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.util.Utils;
import com.belvaren.monetize.view.MonetizePayActivity;
import com.belvaren.monetize.view.dialogs.reservation.ReservationFragment;

import java.util.TimeZone;

/**
 * Страница, который позволяет проверить подписаться на абонемент не имея SimCard
 */
public class PayWithoutSimCardHandler extends BaseReservationHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public HandlerType getHandlerType() {
        return HandlerType.PAY_WITHOUT_SIM_CARD;
    }

    @Override
    public void onSystemEvent(SystemEvent event) {
        switch (event.eventType) {
            // The response arrives in the base onPurchaseEventReceive, which re-labels it with the
            // purchase's transaction id and ends the job.
            case UI_CHECK_PAYMENT_STATUS: {
                requestTransactionStatus(getReservationResult().getMcc(), getReservationResult().getMnc(), getReservationResult().getEventId());
                getRunner().getService().getToastManager().addToastMessage(Settings.getString(toast_reservation_start, getContext()));
                break;
            }
            case UI_SELECT_REGION_AND_OPERATOR: {
                // A fresh event id per selection keeps each new reservation apart from the ones
                // made for earlier choices.
                String eventId = Utils.generateTransactionId();
                Bundle extra = event.extra;
                String mcc = extra.getString("EXTRA_MCC");
                String mnc = extra.getString("EXTRA_MNC");
                requestReservationResult(mcc, mnc, eventId);
                break;
            }
            case UI_RESERVATION_USER_CANCEL: {
                PayMethodArgsWrapper wrapper = getPayArguments();

                PurchaseResponse purchaseResponse = new PurchaseResponse();
                purchaseResponse.setCode(PaymentState.CANCELLED);
                purchaseResponse.setDetails(PaymentStateDetails.PAY_USER_CANCEL);
                purchaseResponse.setTransactionId(wrapper.getTransactionId());
                purchaseResponse.setMetaInfo(wrapper.getMetaInfo());
                purchaseResponse.setPaymentMethod(wrapper.getPayMethod());
                purchaseResponse.setTariffGroupName(wrapper.getTariffGroupName());

                // Routing the cancel through the normal response path stops the timer, sends the
                // response and finishes the job as HAPPY_END.
                this.onPurchaseEventReceive(purchaseResponse);
            }
        }
    }

    @Override
    protected void onReservationResultReceived(ReservationResult reservationResult) {
        // The fragment gets the whole result as a bundle, whether it succeeded or not.
        Intent intent = new Intent(ReservationFragment.ACTION_RESERVATION_RESULT_RECEIVED);
        intent.putExtra(ReservationResult.EXTRA_RESERVATION_DATA, reservationResult.toBundle());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        // A failed reservation starts no timer, so the job keeps waiting for another selection or
        // a cancel.
        if (reservationResult.isSuccess()) {
            startTimer();
        }
    }

    @Override
    public void run() {
        setState(HandlerState.WAITING_FOR_EVENT);
        boolean canContinue = init();
        if (canContinue) {
            // The reservation is not requested here; it is requested only once the user picks a
            // region and operator in this dialog.
            MonetizePayActivity.showReservationDialog(getContext(), getPayArguments(), getReservationResult());
        }
    }

    /**
     * The base call has already stopped the timer on timeout; this override then reports
     * RESERVATION_TIMEOUT.
     */
    @Override
    public void onTimer(long currentCount, boolean isComplete) {
        super.onTimer(currentCount, isComplete);
        Intent intent = new Intent(ReservationFragment.ACTION_UPDATE_TIMER);
        // Sent on every tick, including the immediate one made by startTimer, so the dialog shows
        // the countdown at once.
        intent.putExtra("EXTRA_EXPIRATION", calculateRemainingTime(getReservationResult().getExpiration()));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        if (getReservationResult().timeIsUp()) {
            setErrorHandlerType(getPaymentMethod(), PaymentState.FAILED, PaymentStateDetails.RESERVATION_TIMEOUT);
            sendEventToRunner(HandlerState.JOB_FINISHED);
        }
    }

    /**
     * Milliseconds to expiration, less the default time zone's current offset. With expiration
     * 600000 ms ahead of now and offset 0 it returns 600000; a +3600000 offset lowers that by
     * 3600000.
     */
    private static long calculateRemainingTime(long expiration) {
        long currentTimeMillis = System.currentTimeMillis();
        return (expiration - currentTimeMillis) - TimeZone.getDefault().getOffset(currentTimeMillis);
    }
}
