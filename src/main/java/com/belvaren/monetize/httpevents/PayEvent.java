package com.belvaren.monetize.httpevents;

import android.content.Context;

import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.httpclient.HttpRequestOptions;

/**
 * Reports whether the payment request (SMS or HTTP) went out.
 */
public class PayEvent extends BaseEvent {
    private final boolean success;
    private final PaymentMethod method;
    private final String tariffGroupName;
    private final String scenarios;
    private final String transactionId;
    private final String smsNumber;
    private final String metaInfoBase64;
    private final String smsPrefix;
    private final Integer amount;
    private final String currency;
    private final boolean bySms;
    private final String comment;

    public PayEvent(Context context, boolean success, PaymentMethod method, String tariffGroupName, String scenarios,
                    String transactionId, String smsNumber, String metaInfoBase64, String smsPrefix, Integer amount,
                    String currency, boolean bySms, String comment) {
        super(context, "pay");
        this.success = success;
        this.method = method;
        this.tariffGroupName = tariffGroupName;
        this.scenarios = scenarios;
        this.transactionId = transactionId;
        this.smsNumber = smsNumber;
        this.metaInfoBase64 = metaInfoBase64;
        this.smsPrefix = smsPrefix;
        this.amount = amount;
        this.currency = currency;
        this.bySms = bySms;
        this.comment = comment;
    }

    @Override
    void addQueries(HttpRequestOptions.QueryBuilder queries) {
        queries.query("success", String.valueOf(success))
                .query("payment_method", method != null ? method.name() : null)
                .query("tariff_group", tariffGroupName)
                .query("scenario", scenarios)
                .query("event_id", transactionId)
                .query("sms_number", smsNumber)
                .query("meta_info", metaInfoBase64)
                .query("sms_prefix", smsPrefix)
                .query("amount", amount != null ? amount.toString() : null)
                .query("currency", currency)
                .query("by_sms", String.valueOf(bySms))
                .query("comment", comment);
    }
}
