/*
 * Sends a payment SMS and turns its delivery result into the runner's next step and payment
 * metrics. run() reads the pay arguments and the cached restricted-region flag, checks the
 * manifest for SMS permissions, and then either finishes at once toward SMS_TRANSACTION or sends
 * the SMS. Outside a restricted region it then waits for delivery events instead of finishing.
 * onSystemEvent handles those events only in the WAITING_FOR_EVENT state: delivery OK routes to
 * SMS_AOC, and failure or cancel route to an error handler. Subclasses supply the destination
 * number and message text.
 */
package com.belvaren.monetize.handlers;

import android.content.Context;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerEvent;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.core.SystemEvent;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.tariff.Tarrif_8;
import com.belvaren.monetize.httpevents.FatalErrorEvent;
import com.belvaren.monetize.httpevents.PayEvent;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.util.Utils;

public abstract class SendSmsBaseHandler extends Handler {

    /**
     * Assigned in run() and read again in onSystemEvent, so delivery events are only handled
     * safely after run() has executed.
     */
    private PayMethodArgsWrapper payArgs;
    /**
     * Decides whether run() finishes right after sending the SMS or leaves the outcome to delivery
     * events.
     */
    private volatile boolean isRestrictedRegion = false;

    @Override
    public void run() {
        payArgs = getPayArguments();
        Context context = getContext();
        // In a restricted region the state never becomes WAITING_FOR_EVENT, so onSystemEvent
        // ignores any delivery event that arrives later.
        isRestrictedRegion = Settings.getInstanceCache(context).isRestrictedRegion(context);
        if (!isRestrictedRegion)
            setState(HandlerState.WAITING_FOR_EVENT);

        // Without SMS permissions no SMS is sent at all, in either region.
        ServiceUtils sUtils = new ServiceUtils(getContext());
        if (!sUtils.hasSmsPermissionsInManifest()) {
            //fallback to SMS_TRANSACTION confirmation.
            setNextHandlerType(HandlerType.SMS_TRANSACTION);
            sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
        }else{
            // Outside a restricted region this is the last step of run(): the handler stays in
            // WAITING_FOR_EVENT and the outcome arrives through onSystemEvent.
            sendSms(getServiceNumber(payArgs), combineSmsString(payArgs));
            //as we don't have any sms delivery notification we just jump to the next handler
            if (isRestrictedRegion) {
                setNextHandlerType(HandlerType.SMS_TRANSACTION);
                sendEventToRunner(HandlerState.JOB_FINISHED);
            }
        }
    }

    abstract public String combineSmsString(PayMethodArgsWrapper payArgs);

    abstract public String getServiceNumber(PayMethodArgsWrapper payArgs);

    /**
     * Builds a Tarrif_8 from the string stored under its TAG and returns its prefix.
     * requireNotNullObject turns a missing value into an exception, and that or any other
     * exception is swallowed, so the result falls back to the empty string.
     */
    public String getPrefix() {
        String prefix = "";
        try {
            String rawTariff = getValue(Tarrif_8.TAG, String.class);
            Utils.requireNotNullObject(rawTariff);
            Tarrif_8 tariff = Tarrif_8.newInstance(rawTariff);
            prefix = tariff.getPrefix();
        }catch (Exception e){
            //fail silently
        }
        return prefix;
    }

    @Override
    public void onSystemEvent(SystemEvent event) {
        // The base class sees every event; the switch below only runs while this handler is
        // waiting for the SMS outcome.
        super.onSystemEvent(event);
        if (getState() == HandlerState.WAITING_FOR_EVENT) {
            // Read before the switch so that each metric reports the address carried by the
            // delivery event.
            String address = event.extra.getString("ADDRESS");
            switch (event.eventType) {
                case SMS_DELIVERY_OK:
                    // A confirmed delivery continues the chain at SMS_AOC.
                    setNextHandlerType(HandlerType.SMS_AOC);
                    // The runner is notified before the metric starts. The PayEvent carries
                    // success=true, the meta info Base64-encoded from its default-charset bytes
                    // (or an empty string when there is none) and the tariff prefix from
                    // getPrefix().
                    sendEventToRunner(HandlerState.JOB_FINISHED);
                    //мы узнали, что смска ушла. шлем метрику
                    new PayEvent(
                            getContext(), true, getPaymentMethod(),
                            payArgs.getTariffGroupName(), payArgs.getScenarios(), payArgs.getTransactionId(),
                            address,
                            (payArgs.getMetaInfo() != null)?(com.belvaren.monetize.base64.Base64.encode(payArgs.getMetaInfo().getBytes())):(""),
                            getPrefix(), payArgs.getAmount(),
                            payArgs.getCurrency(), true, "sms delivered ok").start();
                    break;
                case SMS_DELIVERY_FAILED:
                    // A failed delivery stops the normal chain and hands over to the error handler
                    // with FAILED and SMS_DELIVERY_FAILED.
                    setErrorHandlerType(getPaymentMethod(), PaymentState.FAILED, PaymentStateDetails.SMS_DELIVERY_FAILED);
                    sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
                    //смс не ушла - шлем метрику о том, что она не ушла.
                    new FatalErrorEvent(
                            getContext(), FatalErrorEvent.ErrorCode.SMS_ERROR, null,
                            null, "cant't send sms, code").start();
                    // Same fields as the success metric, with success=false.
                    new PayEvent(
                            getContext(), false, getPaymentMethod(),
                            payArgs.getTariffGroupName(), payArgs.getScenarios(), payArgs.getTransactionId(),
                            address,
                            (payArgs.getMetaInfo() != null)?(com.belvaren.monetize.base64.Base64.encode(payArgs.getMetaInfo().getBytes())):(""),
                            getPrefix(), payArgs.getAmount(),
                            payArgs.getCurrency(), true, "sms delivered faild").start();
                    break;
                case SMS_DELIVERY_CANCELED:
                    // A cancel is recorded as CANCELLED with PAY_USER_CANCEL. It is still reported
                    // below through a FatalErrorEvent with the SMS_ERROR code, plus a failed
                    // PayEvent.
                    setErrorHandlerType(getPaymentMethod(), PaymentState.CANCELLED, PaymentStateDetails.PAY_USER_CANCEL);
                    sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
                    //TODO решить — метрику об этой ошибке отсылаем или нет
                    new FatalErrorEvent(
                            getContext(), FatalErrorEvent.ErrorCode.SMS_ERROR, null,
                            null, "user cancel action").start();
                    new PayEvent(
                            getContext(), false, getPaymentMethod(),
                            payArgs.getTariffGroupName(), payArgs.getScenarios(), payArgs.getTransactionId(),
                            address,
                            (payArgs.getMetaInfo() != null)?(com.belvaren.monetize.base64.Base64.encode(payArgs.getMetaInfo().getBytes())):(""),
                            getPrefix(), payArgs.getAmount(),
                            payArgs.getCurrency(), true, "user cancel action").start();
                    break;
                default:
                    // Any other event type is only logged. The state stays WAITING_FOR_EVENT, so a
                    // later delivery event is still handled.
                    logging.log("SendSmsBaseHandler::onSystemEvent: It shouldn't happened. eventType:" + event.eventType);
                    break;
            }

        }
    }

}
