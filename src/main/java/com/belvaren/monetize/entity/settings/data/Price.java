package com.belvaren.monetize.entity.settings.data;

import com.belvaren.monetize.util.Utils;

/**
 * A price label: the amount in cents shown in whole units with its currency, e.g. 5000 RUB gives
 * "50.0 RUB".
 */
public class Price {
    private final int amount;
    private final String currency;

    /**
     * The currency is only appended to the label, so any code string is accepted.
     */
    public Price(int amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return Utils.roundDoubleToHundreds(Utils.centsToRubles(amount)) + " " + currency;
    }
}
