/*
 * Resolves the tariff for a payment and stores it where later handlers can read it. The payment
 * arguments carry either a currency and amount, or a tariff group name. In the tariff group case,
 * the price and currency come from the group item for the current payment method. In both cases
 * the amount is converted to the local currency when needed and matched with settings.findTariff.
 * On success it writes the tariff into the arguments and the runtime values and points to the
 * confirm dialog. On failure it records a TARIFF_NOT_FOUND error.
 */
package com.belvaren.monetize.handlers;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerEvent;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.currency.Currency_4;
import com.belvaren.monetize.entity.settings.tariff.Tarrif_8;
import com.belvaren.monetize.entity.settings.tariffgroup.TariffGroupItem;
import com.belvaren.monetize.entity.settings.tariffgroup.TariffGroup_32;
import com.belvaren.monetize.util.Utils;

public class FindTariffHandler extends Handler {

    @Override
    public HandlerType getHandlerType() {
        return HandlerType.FIND_TARIFF;
    }

    @Override
    public void run() {
        PayMethodArgsWrapper payArgs = getPayArguments();
        Settings settings = Settings.getInstanceCache(getContext());
        String localCurrencyName = settings.getLocalCurrency();

        Utils.require(payArgs.isValid());
        Utils.require(settings != null, "Settings == null");
        Utils.require(localCurrencyName != null, "Cannot obtain local currency name");

        Tarrif_8 tariff = null;
        if (payArgs.isTypeCurrAndAmount()) {
            // intValue drops any fractional part before lookup or conversion; an amount of 9.99
            // becomes 9.0.
            double newAmount = payArgs.getAmount().intValue();
            // Conversion runs only when the requested currency differs from the local one,
            // ignoring case, so "usd" and "USD" count as the same.
            if (!payArgs.getCurrency().equalsIgnoreCase(localCurrencyName)) {
                newAmount = Currency_4.convertCurrencyAmount(settings, payArgs.getCurrency(), localCurrencyName, payArgs.getAmount().intValue());
            }
            tariff = settings.findTariff(newAmount, localCurrencyName);
        } else if (payArgs.isTypeTariffGroup()) {
            // The tariff group item is chosen by group name together with the payment method's
            // string form.
            TariffGroupItem tgItem = settings.findTariffGroupItem(payArgs.getTariffGroupName(), payArgs.getPayMethod()
                    .toString());
            double newAmount = tgItem.getPrice().intValue();
            String newCurrency = tgItem.getCurrency();
            if (!newCurrency.equalsIgnoreCase(localCurrencyName)) {
                newAmount = Currency_4.convertCurrencyAmount(settings, tgItem.getCurrency(), localCurrencyName,
                        tgItem.getPrice().intValue());
            }
            tariff = settings.findTariff(newAmount, localCurrencyName);
            TariffGroup_32 tgroup = settings.findTariffGroup(payArgs.getTariffGroupName());
            // Stores the whole tariff group as JSON under its tag, so later steps can read it
            // without querying settings again.
            putValue(TariffGroup_32.TAG, tgroup.asJson());
        } else {
            Utils.require(false, "Not supplied payment type parameter");
        }

        if (tariff != null) {// SUCCESS
            // The payment arguments are overwritten with the tariff's own amount and currency, so
            // later steps charge the tariff value rather than the requested one.
            payArgs.setAmount(tariff.getAmount());
            payArgs.setCurrency(tariff.getCurrency());
            putValue("KEY_AMOUNT", tariff.getAmount());
            putValue("KEY_CURRENCY_NAME", tariff.getCurrency());
            // ProcessingAocHandler reads this JSON back under the same tag to get the service
            // number.
            putValue(Tarrif_8.TAG, tariff.asJson());
            setNextHandlerType(HandlerType.CONFIRM_DIALOG);
            sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED, null));
        } else {
            // Both branches end with JOB_FINISHED, so the runner moves on either way, to the
            // confirm dialog or to the error handler type set here.
            setErrorHandlerType(getPaymentMethod(), PaymentState.FAILED,
                    PaymentStateDetails.TARIFF_NOT_FOUND);
            sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED, null));
        }
    }

}
