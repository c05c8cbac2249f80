package com.belvaren.monetize.httpevents;

import android.content.Context;

import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.httpclient.HttpRequestOptions;

/**
 * Reports that a purchase started, before its arguments are validated.
 */
public class PayInitEvent extends BaseEvent {
    private final PaymentMethod method;
    private final String transactionId;
    private final String metaInfoBase64;
    private final String amount;
    private final String currency;
    private final String tariffGroupName;
    private final String scenarios;

    public PayInitEvent(Context context, PaymentMethod method, String transactionId, String metaInfoBase64,
                        String amount, String currency, String tariffGroupName, String scenarios) {
        super(context, "pay_init");
        this.method = method;
        this.transactionId = transactionId;
        this.metaInfoBase64 = metaInfoBase64;
        this.amount = amount;
        this.currency = currency;
        this.tariffGroupName = tariffGroupName;
        this.scenarios = scenarios;
    }

    @Override
    void addQueries(HttpRequestOptions.QueryBuilder queries) {
        queries.query("payment_method", method != null ? method.name() : null)
                .query("event_id", transactionId)
                .query("meta_info", metaInfoBase64)
                .query("amount", amount)
                .query("currency", currency)
                .query("tariff_group", tariffGroupName)
                .query("scenario", scenarios);
    }
}
