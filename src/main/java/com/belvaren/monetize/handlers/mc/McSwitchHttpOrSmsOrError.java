/*
 * Chooses the mobile-commerce route: HTTP when a network is available and the app holds a valid
 * registration, otherwise the SMS channel. It only sets the next handler type and reports
 * JOB_FINISHED, making no request itself.
 */
package com.belvaren.monetize.handlers.mc;

import android.content.Context;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.httpclient.HttpRequest;

public class McSwitchHttpOrSmsOrError extends Handler {
	@Override
	public HandlerType getHandlerType() {
		return HandlerType.MC_SWITCH_HTTP_OR_SMS_OR_ERROR;
	}

	@Override
	public void run() {
		if (isReadyForMc()) {
			setNextHandlerType(HandlerType.MC_HTTP);
		}
		else {
			setNextHandlerType(HandlerType.MC_CHANNEL_SEND_SMS);
		}

		sendEventToRunner(HandlerState.JOB_FINISHED);
	}

	private boolean isReadyForMc() {
		boolean isReady = true;
		Context context = getContext();

		boolean isNetwork = HttpRequest.isNetwork(context);
		boolean isRegistered = AppRegistration.isRegistered(getContext());
		boolean isValid;

		// Short-circuits when the app is unregistered, so the cached registration is read only
		// once isRegistered is true.
		isValid = isRegistered && AppRegistration.getInstanceCache(context).isValid();

		logging.log(" isNetwork:" + isNetwork
		  + " isRegistered:" + isRegistered
		  + " isValid:" + isValid
		);
		if (isRegistered && isValid) {
			logging.log(" AppRegistration:" + AppRegistration.getInstanceCache(context));
		}
		// A missing network alone is enough to pick the SMS channel, even for a valid
		// registration.
		return isReady && isNetwork && isRegistered && isValid;
	}
}
