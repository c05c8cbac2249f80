package com.belvaren.monetize.handlers.transact;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.core.PurchaseListener;
import com.belvaren.monetize.core.PurchaseResponse;
import com.belvaren.monetize.core.SystemEvent;
import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.transact.BaseTransaction;
import com.belvaren.monetize.receivers.TransactionSmsParser;
import com.belvaren.monetize.request.TransactionRequest;
import com.belvaren.monetize.request.TransactionStatus;
import com.belvaren.monetize.sms.SmsIncomingTransaction;
import com.belvaren.monetize.sms.SmsParsingResultWrapper;

/**
 * Settles a transaction: asks the server for its status every {@link #POLLING_INTERVAL_MS}
 * until a final status or payment_timeout_sec, or takes the status from the server's transaction
 * SMS. Confirmed gives SUCCESS, any other final status FAILED, no answer in time FAILED with
 * TRANSACTION_RESPONSE_TIMEOUT. The transaction is stored while it runs, so it can be restored.
 */
public class TransactionHandler extends Handler {
    public static final long POLLING_INTERVAL_MS = 10 * 1000;
    /** Runtime storage key of a transaction SMS that arrived before this handler ran. */
    public static final String EXTRA_PARSING_RESULT = "EXTRA_PARSING_RESULT";

    private volatile PurchaseListener purchaseListener;
    private boolean finished;
    private long pollsLeft;

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            getRunner().getService().getExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    requestStatus();
                }
            });
        }
    };

    /** With a listener the response goes to it instead of the service. */
    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    @Override
    public HandlerType getHandlerType() {
        return HandlerType.SMS_TRANSACTION;
    }

    @Override
    public void run() {
        setState(HandlerState.WAITING_FOR_EVENT);
        getRunner().getService().getTransactionsManager().replaceTransaction(
                new BaseTransaction(getPayArguments(), response(PaymentState.UNDEFINED, PaymentStateDetails.NO_DETAILS, "")),
                getTransactionId());
        pollsLeft = Settings.getInstanceCache(getContext()).getSystemSettings().getPayment_timeout_sec() * 1000L
                / POLLING_INTERVAL_MS;
        SmsParsingResultWrapper sms = getValue(EXTRA_PARSING_RESULT, SmsParsingResultWrapper.class);
        if (sms == null || !onTransactionSms(sms)) {
            requestStatus();
        }
    }

    private void requestStatus() {
        if (isFinished()) {
            return;
        }
        TransactionStatus status = new TransactionRequest(this).getTransactionStatus();
        if (status.isFinalStatus()) {
            finish(status);
        } else if (pollsLeft-- > 0) {
            getGuiHandler().postDelayed(pollRunnable, POLLING_INTERVAL_MS);
        } else {
            finish(null);
        }
    }

    /**
     * Settles from a transaction SMS about this transaction; false for any other SMS.
     */
    private boolean onTransactionSms(SmsParsingResultWrapper sms) {
        if (!TransactionSmsParser.NAME.equals(sms.parserName)) {
            return false;
        }
        SmsIncomingTransaction transaction = new SmsIncomingTransaction(sms.smsBody);
        if (!getTransactionId().equals(transaction.getTransactionId())) {
            return false;
        }
        finish(new TransactionStatus(transaction));
        return true;
    }

    private synchronized boolean isFinished() {
        return finished;
    }

    /** Marks the handler finished; false if it already was. */
    private synchronized boolean markFinished() {
        boolean first = !finished;
        finished = true;
        getGuiHandler().removeCallbacks(pollRunnable);
        return first;
    }

    /**
     * A null status means no final answer came in time.
     */
    private void finish(TransactionStatus status) {
        if (!markFinished()) {
            return;
        }
        PurchaseResponse response;
        if (status == null) {
            response = response(PaymentState.FAILED, PaymentStateDetails.TRANSACTION_RESPONSE_TIMEOUT, "");
        } else {
            if (status.hasRegInfo()) {
                AppRegistration registration = new AppRegistration(status.getRegInfo().toSms());
                registration.initSimSerialNumber(getContext());
                registration.rewriteJsonObject(getContext());
            }
            boolean confirmed = status.getStatus() == SmsIncomingTransaction.TRANSACTION_STATUS_CONFIRMED;
            response = response(confirmed ? PaymentState.SUCCESS : PaymentState.FAILED,
                    PaymentStateDetails.NO_DETAILS, status.getAppResponse());
        }
        getRunner().getService().getTransactionsManager().replaceTransaction(
                new BaseTransaction(getPayArguments(), response), getTransactionId());
        PurchaseListener listener = purchaseListener;
        if (listener != null) {
            listener.onPurchaseEventReceive(response);
        } else {
            sendPurchaseResponseInternal(response);
        }
        setNextHandlerType(HandlerType.HAPPY_END);
        sendEventToRunner(HandlerState.JOB_FINISHED);
    }

    private PurchaseResponse response(PaymentState state, PaymentStateDetails details, String answer) {
        return new PurchaseResponse(getPaymentMethod(), state, details, getTransactionId(),
                getPayArguments().getMetaInfo(), answer, getTariffGroupName());
    }

    @Override
    public void onSystemEvent(SystemEvent event) {
        switch (event.eventType) {
            case INCOMING_SMS:
                onTransactionSms(new SmsParsingResultWrapper(event.extra));
                break;
            case STOP_HANDLER:
                // Stopped from outside: ends without a response.
                if (markFinished()) {
                    setNextHandlerType(HandlerType.HAPPY_END);
                    sendEventToRunner(HandlerState.JOB_FINISHED);
                }
                break;
            default:
                break;
        }
    }
}
