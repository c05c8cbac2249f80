/*
 * Runs the SMS registration step: run() builds a registration SMS from device and app data, sends
 * it to the request number in the cached settings, and waits in WAITING_FOR_EVENT. onSystemEvent
 * drives the rest. Delivery success starts a 10-second poll on the GUI handler that adds up the
 * time spent without an answer. A registration reply is parsed and stored, and then settings are
 * refreshed over HTTP on a new thread. Timeout, delivery failure, a bad reply and success all end
 * in onFinish, which stops the poll, reports events and picks the next handler.
 */
package com.belvaren.monetize.handlers.init;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerEvent;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.Monetize;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.core.SystemEvent;
import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.httpevents.FatalErrorEvent;
import com.belvaren.monetize.httpevents.RegisterEvent;
import com.belvaren.monetize.receivers.RegisterSmsParser;
import com.belvaren.monetize.sms.SmsIncomingRegistration;
import com.belvaren.monetize.sms.SmsOutgoingRegistration;
import com.belvaren.monetize.sms.SmsParsingResultWrapper;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.util.Utils;

/**
 * Sends a registration SMS and waits for the reply SMS. It finishes with success when the reply
 * parses, and with failure on delivery failure, on a reply that does not parse, or when the
 * no-answer time reaches payment_timeout_sec.
 */
public class SendRegisterSmsHandler extends Handler {
	/**
	 * Each poll adds the measured time since the last check, not this constant, so a late callback
	 * still counts its full delay.
	 */
	private static final int TIMEOUT_POLLING_INTERVAL_MS = 10 * 1000;

	private android.os.Handler handler;
	private long lastCheckTimeMS;
	private long paymentTimeoutSec;
	/**
	 * Wait time summed since delivery and compared with paymentTimeoutSec * 1000; with
	 * payment_timeout_sec 60 and polls about 10 s apart, the sixth poll reaches 60000 ms and
	 * finishes with TRANSACTION_RESPONSE_TIMEOUT.
	 */
	private long noAnswerDurationMS;
	/**
	 * Set when a reply from RegisterSmsParser arrives; read by the poll on the GUI handler, so
	 * access goes through the synchronized accessors.
	 */
	private Boolean smsCame = false;

	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Once a reply has come, the poll neither reschedules nor times out.
			if (!isSmsCame()) {
				long nowMS = System.currentTimeMillis();
				long diffMS = nowMS - lastCheckTimeMS;

				noAnswerDurationMS += diffMS;
				lastCheckTimeMS = nowMS;

				if (noAnswerDurationMS < paymentTimeoutSec * 1000) {
					startTimeoutPolling(handler);
				}
				else {
					onFinish(false, PaymentStateDetails.TRANSACTION_RESPONSE_TIMEOUT);
				}
			}
		}
	};

	@Override
	public HandlerType getHandlerType() {
		return HandlerType.SMS_REGISTRATION;
	}

	@Override
	public void run() {
		ServiceUtils sUtils = new ServiceUtils(getContext());
		Settings settings = Settings.getInstanceCache(getContext());
		String phone = settings.getSystemSettings().getRequest_sn();
		handler = getGuiHandler();
		paymentTimeoutSec = Settings.getInstanceCache(getContext()).getSystemSettings()
		  .getPayment_timeout_sec().intValue();
		// Both counters are reset on each run, so a rerun of the handler starts its timeout from
		// zero.
		lastCheckTimeMS = System.currentTimeMillis();
		noAnswerDurationMS = 0;

		SmsOutgoingRegistration reg = new SmsOutgoingRegistration.Builder()
		  .promotionId(sUtils.getPromotionId().toString())
		  .MNC(sUtils.getMNC())
		  .MCC(sUtils.getMCC())
		  .IMEI(sUtils.getIMEI())
		  .appVersion(sUtils.getAppVersion())
		  .libVersion(Monetize.LIB_VERSION)
		  .osVersion(sUtils.getOsVersion())
		  .mainDeviceAccount(sUtils.getPrimaryAccountName(""))
		  .build();

		// Set before sendSms, so the handler is already waiting when the delivery and reply events
		// come in.
		setState(HandlerState.WAITING_FOR_EVENT);
		sendSms(phone, reg.toSmsString());
	}

	private void stopTimeOutRunnable() {
		stopTimeoutPolling(handler);
	}

	private void startTimeoutPolling(android.os.Handler handle) {
		handle.postDelayed(timeoutRunnable, TIMEOUT_POLLING_INTERVAL_MS);
		logging.log("startTimeoutPolling, remained sec: " +
		  ((int) (paymentTimeoutSec * 1000 - noAnswerDurationMS) * 0.001));
	}

	private void stopTimeoutPolling(android.os.Handler handle) {
		handle.removeCallbacks(timeoutRunnable);
		logging.log("stopTimeoutPolling");
	}

	public boolean isSmsCame() {
		// Locks on the handler itself, the one monitor shared by the poll and the event path.
		synchronized (this) {
			return smsCame;
		}
	}

	public void setSmsCame(boolean value) {
		synchronized (this) {
			this.smsCame = value;
		}
	}

	@Override
	public void onSystemEvent(SystemEvent event) {
		switch (event.eventType) {
			case SMS_DELIVERY_OK:
				// Resets the reference time, so time spent before delivery is not counted as
				// no-answer time.
				lastCheckTimeMS = System.currentTimeMillis();
				startTimeoutPolling(handler);
				break;
			case SMS_DELIVERY_FAILED:
				onFinish(false, PaymentStateDetails.SMS_DELIVERY_FAILED);
				break;
			case INCOMING_SMS:
				SmsParsingResultWrapper smsParsingResultWrapper = new SmsParsingResultWrapper(event.extra);

				// Replies recognised by other parsers are ignored, and the handler keeps waiting.
				if (RegisterSmsParser.NAME.equals(smsParsingResultWrapper.parserName)) {
					// Marked before parsing, so the poll stops acting even when the reply then
					// turns out malformed.
					setSmsCame(true);
					SmsIncomingRegistration reg;
					// Both throw when the reply body is not a valid registration; nothing is stored
					// from a malformed reply, and the handler finishes with failure.
					try {
						reg = new SmsIncomingRegistration(smsParsingResultWrapper.smsBody);
						Utils.require(reg.isValid(), "");
					} catch (RuntimeException e) {
						onFinish(false, PaymentStateDetails.API_BAD_RESPONSE);
						break;
					}
					AppRegistration appReg = new AppRegistration(reg);
					appReg.initSimSerialNumber(getContext());
					appReg.rewriteJsonObject(getContext());

					// The settings refresh runs off the event thread, and onFinish(true) runs on
					// this new thread only after updateAllSettingsViaHttp returns.
					Thread settingsUpdate = new Thread() {
						@Override
						public void run() {
							Settings.getInstanceCache(getContext())
							  .updateAllSettingsViaHttp(getContext());
							onFinish(true, PaymentStateDetails.NO_DETAILS);
						}
					};
					settingsUpdate.start();
				}
				break;
			default:
				break; // ignore other events
		}
	}

	/**
	 * A failure sends both a FatalErrorEvent with NO_REGISTRATION and a RegisterEvent, while a
	 * success sends only the RegisterEvent.
	 */
	private void sendEvent(boolean success) {
		if (!success) {
			new FatalErrorEvent(getContext(),
			  FatalErrorEvent.ErrorCode.NO_REGISTRATION, null, null, "register sms isn't sent")
			  .start();
		}

		new RegisterEvent(getContext(), success).start();
	}

	/**
	 * The next handler or the error state is set before JOB_FINISHED is sent, so the runner finds
	 * it when the step ends.
	 */
	private void onFinish(boolean success, PaymentStateDetails details) {
		logging.log(String.format("onFinish(%b)", success));
		stopTimeOutRunnable();
		sendEvent(success);

		if (success) {
			setNextHandlerType(HandlerType.CHECK_SIM_CARD);
		}
		else {
			setErrorHandlerType(getPaymentMethod(), PaymentState.FAILED, details);
		}

		sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
	}
}
