/*
 * Supplies the SMS-channel specifics to SendSmsBaseHandler: the destination number and the payment
 * message text. The service number comes from the stored tariff JSON. The message is built from
 * the pay arguments, device and app identifiers, registration status, the tariff prefix and an
 * optional tariff group id. getServiceNumber must run before combineSmsString, because it parses
 * and keeps the tariff whose prefix the message uses.
 */
package com.belvaren.monetize.handlers.sms;

import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.Monetize;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.entity.registration.RegInit;
import com.belvaren.monetize.entity.settings.tariff.Tarrif_8;
import com.belvaren.monetize.entity.settings.tariffgroup.TariffGroup_32;
import com.belvaren.monetize.handlers.SendSmsBaseHandler;
import com.belvaren.monetize.sms.SmsOutgoingSmsPayChannel;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.util.Utils;

public class SmsChannelSendSmsHandler extends SendSmsBaseHandler {
    /**
     * Assigned in getServiceNumber and read in combineSmsString; it stays null until
     * getServiceNumber has run.
     */
    private Tarrif_8 tariff;

    @Override
    public String combineSmsString(PayMethodArgsWrapper payArgs) {
        // The SMS asks for registration info only while the app is not yet registered with
        // AppRegistration.
        RegInit regInit = RegInit.NOT_RECEIVE_REG_INFO;
        if (!AppRegistration.isRegistered(getContext())) {
            regInit = RegInit.RECEIVE_SMS_BLOCK;
        }
        // Logs true when the SMS carries the registration request flag.
        logging.log("regInit=" + (regInit == RegInit.RECEIVE_SMS_BLOCK));
        ServiceUtils sUtils = new ServiceUtils(getContext());
        TariffGroup_32 tgroup = getTariffGroup(payArgs);
        // The tariff group id stays null unless getTariffGroup finds one, and tariff.getPrefix()
        // needs the field already set by getServiceNumber.
        SmsOutgoingSmsPayChannel sms = new SmsOutgoingSmsPayChannel.Builder()
                .amountCents(payArgs.getAmount())
                .appVersion(sUtils.getAppVersion())
                .currencyName(payArgs.getCurrency())
                .IMEI(sUtils.getIMEI())
                .libVersion(Monetize.LIB_VERSION)
                .MCC(sUtils.getBestMcc())
                .MNC(sUtils.getBestMnc())
                .metaInfo(payArgs.getMetaInfo())
                .prefix(tariff.getPrefix())
                .registrationFlag(regInit == RegInit.RECEIVE_SMS_BLOCK)
                .tarifGroupId(tgroup != null ? tgroup.getId() : null)
                .transactionId(getTransactionId())
                .build();
        return sms.toSmsString();
    }

    private TariffGroup_32 getTariffGroup(PayMethodArgsWrapper payArgs) {
        // A stored group JSON is used only when the arguments are typed as a tariff group, so
        // other payments never send a group id.
        return ((payArgs != null && payArgs.isTypeTariffGroup() && containsKey(TariffGroup_32.TAG))
                ?
                TariffGroup_32.newInstance(getValue(TariffGroup_32.TAG, String.class)) : null);
    }

    @Override
    public String getServiceNumber(PayMethodArgsWrapper payArgs) {
        String tariffJson = getValue(Tarrif_8.TAG, String.class);
        // The parsed tariff is kept in the field because combineSmsString reads its prefix later.
        Utils.requireNotNullObject(tariffJson);
        tariff = Tarrif_8.newInstance(tariffJson);
        return tariff.getService_number();
    }

    @Override
    public HandlerType getHandlerType() {
        return HandlerType.SMS_CHANNEL_SEND_SMS;
    }
}
