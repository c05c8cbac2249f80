/*
 * Final step of a failed payment. run forwards the PurchaseResponse that is stored under its class
 * name in the runtime values, names no next handler and reports the job as finished.
 */
package com.belvaren.monetize.handlers;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerEvent;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PurchaseResponse;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.scenarios.Scenarios_64;
import com.belvaren.monetize.util.Logging;

public class PurchaseErrorHandler extends Handler {

	private PayMethodArgsWrapper payArgs;

	/**
	 * Hides the inherited logging with one whose isDBG always returns true.
	 */
	private Logging logging = new Logging(this.getClass().getSimpleName()) {

		@Override
		protected boolean isDBG() {
			return true;
		}
	};

	@Override
	public HandlerType getHandlerType() {
		return HandlerType.PURCHASE_ERROR;
	}

    @Override
    public void run() {
        payArgs = getPayArguments();
        // Reads the response stored under the fully qualified class name; if none was stored, the
        // response passed on is null.
        PurchaseResponse response = getValue(PurchaseResponse.class.getName(), PurchaseResponse.class);
        sendPurchaseResponseInternal(response);
        setNextHandlerType(null);
        sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
    }

	/**
	 * true only when thisScenarios is true and the scenarios item for the payment arguments has
	 * offer channel choice UI turned off; payArgs must already be set by run.
	 */
	private boolean isScenariosError(boolean thisScenarios) {
		boolean isError = false;
		if (thisScenarios) {
			Scenarios_64 scenariosItem = Settings.getScenariosItem(
					payArgs.getScenarios(), getContext());
			if (scenariosItem.getOfferChannelChoiceUi() == false) {
				isError = true;
			}
		}
		return isError;
	}
}
