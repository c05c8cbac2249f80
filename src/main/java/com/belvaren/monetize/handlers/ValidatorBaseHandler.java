/*
 * Checks a payment request before the handler chain goes on. run() first starts a PayInitEvent
 * metric, then asks isValid() and routes the runner either to the subclass's success handler type
 * or to an error handler with FAILED. isValid() reports its reason through validFailedDetails,
 * which run() reads back with getValidFailedDetails(). JOB_FINISHED is sent on both paths.
 */
package com.belvaren.monetize.handlers;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.Monetize;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.httpevents.PayInitEvent;

public abstract class ValidatorBaseHandler extends Handler {

    abstract public HandlerType getHandlerType();

    abstract public HandlerType getHandlerTypeOnValidSuccess();

    public PaymentStateDetails getValidFailedDetails() {
        return validFailedDetails;
    }

    public void setValidFailedDetails(PaymentStateDetails validFailedDetails) {
        this.validFailedDetails = validFailedDetails;
    }

    /**
     * Reason for the last failed isValid(). It stays null until a check fails and is never cleared
     * on success.
     */
    private PaymentStateDetails validFailedDetails;

    public void run() {
        PayMethodArgsWrapper payArgs = getPayArguments();
        // Started before validation, so the init metric is sent for valid and invalid payments
        // alike.
        new PayInitEvent(
                getContext(),
                getPaymentMethod(),
                getTransactionId(),
                (payArgs.getMetaInfo() != null)?(com.belvaren.monetize.base64.Base64.encode(payArgs.getMetaInfo().getBytes())):(""),
                payArgs.getAmount().toString(),
                payArgs.getCurrency(),
                payArgs.getTariffGroupName(),
                payArgs.getScenarios()
        ).start();

        if (isValid()) {
            setNextHandlerType(getHandlerTypeOnValidSuccess());
        } else {
            setErrorHandlerType(getPaymentMethod(),
                    PaymentState.FAILED,
                    getValidFailedDetails());
        }
        // Sent on both paths after the next or error handler type has been set.
        sendEventToRunner(HandlerState.JOB_FINISHED);
    }

    public boolean isValid() {
        boolean valid = false;
        Settings settings = Settings.getInstanceCache(getContext());
        PayMethodArgsWrapper payArgs = getPayArguments();

        // For tariff-group payments, setAmountAndCurrencyByTariffGroupIdAndMethod must succeed
        // with the cached settings for this payment method. Otherwise TARIFF_NOT_FOUND is recorded
        // and no further check runs.
        if (payArgs.isTypeTariffGroup()) {
            if (!payArgs.setAmountAndCurrencyByTariffGroupIdAndMethod(settings, getPaymentMethod())) {
                setValidFailedDetails(PaymentStateDetails.TARIFF_NOT_FOUND);
                return valid;
            }
            // On success the wrapper's data is copied into the runner's runtime storage, which the
            // runner's other handlers share.
            payArgs.addToMap(getRunner().getRuntimeStorage());
        }

        //проверка аргументов метода
        if (!payArgs.isValid()) {
            // Checks run in order and only the first failure is recorded. For example, valid
            // arguments on an available method with amount 0 give BAD_AMOUNT, and the settings
            // checks are never reached.
            setValidFailedDetails(PaymentStateDetails.BAD_PAYMENT_ARGUMENTS);
        } else if (!isPayMethodAvailable()) {
            setValidFailedDetails(PaymentStateDetails.PAYMENT_METHOD_UNAVAILABLE);
        } else if (payArgs.getAmount().intValue() <= 0) {
            setValidFailedDetails(PaymentStateDetails.BAD_AMOUNT);
            //TODO проверки на максимально и минимально доступный баланс, валюту
            //проверка кэшированных настроек
        } else if (settings.getLocalCurrency() == null) {
            setValidFailedDetails(PaymentStateDetails.SETTINGS_ERROR);
        } else if (payArgs.isTypeTariffGroup() && settings.findTariffGroup(payArgs.getTariffGroupName()) == null) {
            setValidFailedDetails(PaymentStateDetails.SETTINGS_ERROR);
        } else if ((payArgs.isTypeTariffGroup()) && (settings.findTariffGroupItem(payArgs.getTariffGroupName(), getPaymentMethod().name()) == null)) {
            setValidFailedDetails(PaymentStateDetails.SETTINGS_ERROR);
        } else {
            valid = true;
        }

        return valid;
    }

    // any lookup error counts as an unavailable method
    private boolean isPayMethodAvailable() {
        try {
            return Monetize.isPaymentMethodExists(getContext(), getPaymentMethod());
        } catch (Exception e) {
            return false;
        }
    }

}
