/*
 * Supplies the text and destination for the mobile-commerce SMS payment channel, as overrides of
 * SendSmsBaseHandler hooks. The text carries the payment arguments, device and app data and the
 * transaction id. The destination is the same request number that the registration SMS uses.
 */
package com.belvaren.monetize.handlers.mc;

import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.Monetize;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.entity.registration.RegInit;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.handlers.SendSmsBaseHandler;
import com.belvaren.monetize.sms.SmsOutgoingMcommercePayChannel;
import com.belvaren.monetize.util.ServiceUtils;

public class McChannelSendSmsHandler extends SendSmsBaseHandler {
	@Override
	public String combineSmsString(PayMethodArgsWrapper payArgs) {
		ServiceUtils sUtils = new ServiceUtils(getContext());
		// When the app has no stored registration, registrationFlag is true and the SMS asks for a
		// registration block in the reply; otherwise the flag is false.
		RegInit regInit = RegInit.NOT_RECEIVE_REG_INFO;

		if (!AppRegistration.isRegistered(getContext())) {
			regInit = RegInit.RECEIVE_SMS_BLOCK;
		}

		SmsOutgoingMcommercePayChannel sms = new SmsOutgoingMcommercePayChannel.Builder()
		  .promotionId(sUtils.getPromotionId().toString())
		  .amountCents(payArgs.getAmount())
		  .appVersion(sUtils.getAppVersion())
		  .currencyName(payArgs.getCurrency())
		  .IMEI(sUtils.getIMEI())
		  .libVersion(Monetize.LIB_VERSION)
		  .MCC(sUtils.getBestMcc())
		  .MNC(sUtils.getBestMnc())
		  .metaInfo(payArgs.getMetaInfo())
		  .registrationFlag(regInit == RegInit.RECEIVE_SMS_BLOCK)
		  .transactionId(getTransactionId())
		  .build();

		return sms.toSmsString();
	}

	@Override
	public String getServiceNumber(PayMethodArgsWrapper payArgs) {
		Settings settings = Settings.getInstanceCache(getContext());
		return settings.getSystemSettings().getRequest_sn();
	}

	@Override
	public HandlerType getHandlerType() {
		return HandlerType.MC_CHANNEL_SEND_SMS;
	}
}
