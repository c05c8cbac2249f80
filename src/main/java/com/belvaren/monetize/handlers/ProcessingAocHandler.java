/*
 * Waits for the advice-of-charge SMS in an SMS payment and steers the transaction through it. run
 * either starts transaction processing at once or enters WAITING_FOR_EVENT with a timeout timer.
 * System events then drive the flow: incoming SMS, delivery results and the user's confirm or
 * cancel choice from the AOC dialog. A TransactionHandler, started once per transaction id through
 * TransactionsRunner, reports back through onPurchaseEventReceive, which ends the chain with
 * HAPPY_END. The timer, the last parsed SMS and the runtime values are shared between these
 * callbacks.
 */
package com.belvaren.monetize.handlers;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerEvent;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.core.ProcessingRunner;
import com.belvaren.monetize.core.PurchaseListener;
import com.belvaren.monetize.core.PurchaseResponse;
import com.belvaren.monetize.core.SystemEvent;
import com.belvaren.monetize.core.TransactionsRunner;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.confirmation.ConfirmationSettings;
import com.belvaren.monetize.entity.settings.tariff.Tarrif_8;
import com.belvaren.monetize.entity.settings.template.Template_16;
import com.belvaren.monetize.handlers.transact.TransactionHandler;
import com.belvaren.monetize.httpevents.AocProcessedEvent;
import com.belvaren.monetize.receivers.AOCsmsParser;
import com.belvaren.monetize.receivers.TransactionSmsParser;
import com.belvaren.monetize.sms.SmsParsingResultWrapper;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.util.Timer;
import com.belvaren.monetize.view.MonetizePayActivity;

import java.util.List;

public class ProcessingAocHandler extends Handler implements Timer.TimerListener, PurchaseListener {

    /**
     * Used when no settings are stored; otherwise the system settings value replaces it.
     */
    private static final int DEFAULT_AOK_TIMEOUT_SEC = 120;

    /**
     * Created only when an AOC confirmation is awaited, so it can be null, and every use checks
     * for that.
     */
    private Timer aocTimer;
    /**
     * Last parsed incoming SMS; the confirm and cancel replies read its sender and parser results,
     * and every AocProcessedEvent carries it, possibly as null.
     */
    private SmsParsingResultWrapper mWrapper;

    private void startAokDialog() {
        MonetizePayActivity.showAokDialog(getContext(), getPayArguments());
    }

    /**
     * Gives an empty string when no tariff JSON was stored, so the callers' equals checks never
     * see null.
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
    public HandlerType getHandlerType() {
        return HandlerType.SMS_AOC;
    }

    @Override
    public void run() { /* check settings and decide process aoc sms or not */

        ServiceUtils sUtils = new ServiceUtils(getContext());
        // Without SMS permissions in the manifest the handler never enters WAITING_FOR_EVENT, so
        // onSystemEvent ignores every event and only the transaction path goes on.
        if (!sUtils.hasSmsPermissionsInManifest()) {
            /* No permissions in manifest file */
            runTransactionProcessing();
        } else {

            // Set before any other work, so events that arrive while the timer is being set up are
            // still handled.
            setState(HandlerState.WAITING_FOR_EVENT); /*set waiting state for events*/
            boolean needToConfirmAoc = true;

            long aocTimeoutSec = DEFAULT_AOK_TIMEOUT_SEC;

            /* check if prefs exists or not */
            if (Settings.isAnySettingsIntoDb(getContext())) {

                String serviceNumber = getServiceNumber();
                logging.log("service number " + serviceNumber);
                Settings settings = Settings.getInstanceCache(getContext());
                aocTimeoutSec = settings.getSystemSettings().getAoc_timeout_sec().intValue();

                List<ConfirmationSettings> list = Settings.getConfirmationSettings(PaymentMethod.SMS.ordinal(), getContext());
                if (list != null) {
                    for (ConfirmationSettings confirmation : list) {
                        // An SMS confirmation entry with aoc false for this tariff's service
                        // number means no AOC wait: processing starts at once, and no timer is
                        // created.
                        if (confirmation.getAoc() == false
                                && confirmation.getService_number().equals(serviceNumber)) {
                            logging.log("AOC number not found in settings! Start transaction processing.");
                            needToConfirmAoc = false;
                            runTransactionProcessing();
                            break;
                        }
                    }
                }
            }

            logging.log("aoc is defined " + needToConfirmAoc);

            if (needToConfirmAoc) {
                // The timeout in seconds is turned into milliseconds for both timer arguments; 120
                // becomes 120000.
                aocTimer = new Timer(getGuiHandler(), aocTimeoutSec * 1000L, aocTimeoutSec
                        * 1000L);
                aocTimer.addTimerListener(this);
                aocTimer.run();
            }
        }
    }


    @Override
    public void onTimer(long diffMillis, boolean isComplete) {
        // Only the final tick matters; intermediate ticks are ignored.
        if (isComplete) {
            if (aocTimer != null) {
                aocTimer.removeTimerListener(this);
            }

            // Aoc timeout, but the purchase may already be processing.
            TransactionsRunner runner = getRunner().getService().getTransactionsRunner();
            // If a transaction is already running for this id, the timeout is not an error, and
            // the handler keeps waiting for onPurchaseEventReceive.
            if (!runner.hasProcessingTransaction(getTransactionId())) {
                // There was no onPurchase event.
                setErrorHandlerType(getPaymentMethod(), PaymentState.FAILED,
                        PaymentStateDetails.AOC_TIMEOUT);
                setNextHandlerType(HandlerType.PURCHASE_ERROR);
                sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
            }
        }
    }

    /**
     * Can be called from several events, but it creates a TransactionHandler only once for each
     * transaction id; later calls only attach this handler again as the purchase listener.
     */
    private void runTransactionProcessing() {
        TransactionsRunner transactionsRunner = getRunner().getService().getTransactionsRunner();
        PayMethodArgsWrapper args = getPayArguments();

        if (!transactionsRunner.hasProcessingTransaction(getTransactionId())) {
            TransactionHandler handler = new TransactionHandler();
            handler.setPurchaseListener(this);
            ProcessingRunner runner = transactionsRunner.addTransactionHandler(handler, args, getTransactionId());
            // A transaction SMS that came first goes on in the new runner's storage.
            runner.getRuntimeStorage().put(TransactionHandler.EXTRA_PARSING_RESULT,
                    getValue(TransactionHandler.EXTRA_PARSING_RESULT, SmsParsingResultWrapper.class));
            // The stored parsing result may be null when no transaction SMS has arrived yet.
            runner.run();
        } else {
            TransactionHandler handler = transactionsRunner.getTransactionHandler(getTransactionId());
            handler.setPurchaseListener(this);
        }
    }

    private void interruptTransactionProcessing() {
        TransactionsRunner runner = getRunner().getService().getTransactionsRunner();
        runner.interruptTransaction(getTransactionId());
    }

    /**
     * Routes a parsed SMS by parser name: a transaction SMS is stored and starts processing. An
     * AOC SMS whose template matches the payment method stops the timer and opens the AOC dialog.
     * Another SMS from the tariff's service number is reported as information and finishes the
     * job.
     */
    private void onIncomingSmsReceived(@NonNull SmsParsingResultWrapper resultWrapper) {
        if (TransactionSmsParser.NAME.equals(resultWrapper.parserName)) {
            putValue(TransactionHandler.EXTRA_PARSING_RESULT, resultWrapper);
            runTransactionProcessing();
        } else if (AOCsmsParser.NAME.equals(resultWrapper.parserName)) {
            boolean isValidPayMethod = false;
            try {
                // A template id that does not parse, a lookup that throws or a missing template
                // all leave isValidPayMethod false, so the dialog is not shown and the timer keeps
                // running.
                Integer templateId = Integer.parseInt(resultWrapper.templateId);
                Template_16 template = Settings.getTemplate(templateId, getContext());
                if (template != null) {
                    if (getPaymentMethod().ordinal() == template.getPay_method().intValue()) {
                        isValidPayMethod = true;
                    } else {
                        isValidPayMethod = false;
                    }
                }
            } catch (Exception e) {
            }

            if (isValidPayMethod) {
                if (aocTimer != null) {
                    aocTimer.removeTimerListener(this);
                    aocTimer.stop();
                }
                startAokDialog();
            }

            // Transaction processing starts for every AOC SMS, whether or not the dialog was
            // shown.
            runTransactionProcessing();
        } else {

            String number = getServiceNumber();
            if (number.equals(resultWrapper.from)) {
                setInfoHandlerType(getPaymentMethod(), PaymentState.INFORMATION,
                        PaymentStateDetails.NO_DETAILS, resultWrapper.smsBody);
                sendEventToRunner(HandlerState.JOB_FINISHED);
                Log.e("Wrapper", resultWrapper.smsBody);
            }

            logging.log("ProcessingAocHandler:no such case for: " + resultWrapper.toBundle().toString());
        }
    }

    @Override
    public void onSystemEvent(SystemEvent event) {
        // Events are acted on only in WAITING_FOR_EVENT; in any other state they are dropped
        // without logging.
        if (getState() == HandlerState.WAITING_FOR_EVENT) {
            switch (event.eventType) {
                case INCOMING_SMS:
                    mWrapper = new SmsParsingResultWrapper(event.extra);
                    onIncomingSmsReceived(mWrapper);
                    break;
                case SMS_DELIVERY_OK:
                    sendEvent(true, true, AocProcessedEvent.ResultCode.SUCCESS);
                    runTransactionProcessing();
                    break;
                case SMS_DELIVERY_CANCELED:
                    // On cancelled or failed delivery the running transaction is interrupted
                    // before the error is recorded, and the job ends.
                    interruptTransactionProcessing();
                    setErrorHandlerType(getPaymentMethod(), PaymentState.FAILED,
                            PaymentStateDetails.SMS_DELIVERY_CANCELED);
                    sendEvent(false, true, AocProcessedEvent.ResultCode.SEND_RESP_SMS_FAILED);
                    /* finish in case errors */
                    sendEventToRunner(HandlerState.JOB_FINISHED);
                    break;
                case SMS_DELIVERY_FAILED:
                    interruptTransactionProcessing();
                    setErrorHandlerType(getPaymentMethod(), PaymentState.FAILED,
                            PaymentStateDetails.SMS_DELIVERY_FAILED);
                    sendEvent(false, true, AocProcessedEvent.ResultCode.SEND_RESP_SMS_FAILED);
                /* finish in case errors */
                    sendEventToRunner(HandlerState.JOB_FINISHED);
                    break;
                case UI_AOC_USER_CONFIRM:
                    // Confirming needs an AOC SMS received earlier; the first parser result is
                    // sent back to its sender as the reply, and the handler stays in the waiting
                    // state.
                    if (mWrapper != null) {
                        setState(HandlerState.WAITING_FOR_EVENT);
                        sendSms(mWrapper.from, mWrapper.parserResult[0]);
                    }
                    break;
                case UI_AOC_USER_CANCEL:
                    interruptTransactionProcessing();
                    if (mWrapper != null) {
                        // The second parser result is the cancel reply; the error state is
                        // CANCELLED rather than FAILED.
                        sendSms(mWrapper.from, mWrapper.parserResult[1]);
                    }
                    setErrorHandlerType(getPaymentMethod(), PaymentState.CANCELLED,
                            PaymentStateDetails.AOC_USER_CANCEL);
                    sendEvent(false, false, AocProcessedEvent.ResultCode.AOC_CANCELLED);
                    sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
                    break;
                default:
                    logging.log("ProcessingAocHandler::onSystemEvent: It shouldn't happened. eventType:" + event.eventType);
                    break;
            }
        }
    }

    /**
     * Starts an AocProcessedEvent that carries the current SMS result, the payment method ordinal
     * and the transaction id.
     */
    private void sendEvent(boolean resultAOC, boolean confirmAOC, @NonNull AocProcessedEvent.ResultCode resultCode) {
        new AocProcessedEvent(getContext(), resultAOC, confirmAOC, mWrapper,
                resultCode, getPaymentMethod().ordinal(), getTransactionId()).start();
    }

    /**
     * Called by the TransactionHandler that was given this handler as its listener; the timer is
     * stopped first so that a later timeout cannot report AOC_TIMEOUT for a purchase that has
     * already completed.
     */
    @Override
    public void onPurchaseEventReceive(PurchaseResponse purchaseResponse) {
        if (aocTimer != null) {
            aocTimer.removeTimerListener(this);
            aocTimer.stop();
        }
        sendPurchaseResponseInternal(purchaseResponse);
        setNextHandlerType(HandlerType.HAPPY_END);
        sendEventToRunner(HandlerState.JOB_FINISHED);
    }
}
