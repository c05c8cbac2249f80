package com.belvaren.monetize.httpevents;

import android.content.Context;

import com.belvaren.monetize.httpclient.HttpRequestOptions;

/**
 * Reports an incoming SMS that arrived while a purchase waited for the operator's confirmation.
 */
public class SmsEvent extends BaseEvent {
    private final String from;
    private final String message;

    public SmsEvent(Context context, String from, String message) {
        super(context, "sms");
        this.from = from;
        this.message = message;
    }

    @Override
    void addQueries(HttpRequestOptions.QueryBuilder queries) {
        queries.query("from", from).query("message", message);
    }
}
