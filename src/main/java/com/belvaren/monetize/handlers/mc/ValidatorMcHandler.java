/*
 * Adds an amount range to the base payment validation for mobile commerce, and sends valid
 * payments on to CHECK_SIM_CARD.
 */
package com.belvaren.monetize.handlers.mc;

import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.handlers.ValidatorBaseHandler;

public class ValidatorMcHandler extends ValidatorBaseHandler {
	/**
	 * Inclusive bounds in rouble cents: 1000 to 1500000, that is 10 to 15000 roubles.
	 */
	private static final int AMOUNT_LOVER_BOUND_RUB_CENTS = 10 * 100;
	private static final int AMOUNT_UPPER_BOUND_RUB_CENTS = 15000 * 100;

	@Override
	public HandlerType getHandlerType() {
		return HandlerType.VALIDATOR_MC;
	}

	@Override
	public boolean isValid() {
		boolean isMoneyIntoBounds = false;

		if (super.isValid()) {
			Settings settings = Settings.getInstanceCache(getContext());
			// The amount is converted with the cached settings, so 999 cents fails with BAD_AMOUNT
			// and 1000 passes; when the base check fails, the result stays false and BAD_AMOUNT is
			// not set here.
			double amountRubCents = getPayArguments().getAmountAsRubCents(settings);
			isMoneyIntoBounds = AMOUNT_LOVER_BOUND_RUB_CENTS <= amountRubCents
			  && amountRubCents <= AMOUNT_UPPER_BOUND_RUB_CENTS;

			if (!isMoneyIntoBounds) {
				setValidFailedDetails(PaymentStateDetails.BAD_AMOUNT);
			}
		}

		return isMoneyIntoBounds;
	}

	@Override
	public HandlerType getHandlerTypeOnValidSuccess() {
		return HandlerType.CHECK_SIM_CARD;
	}
}
