package com.belvaren.monetize.httpevents;

import android.content.Context;

import com.belvaren.monetize.httpclient.HttpRequestOptions;

/**
 * Reports an error the library could not recover from.
 */
public class FatalErrorEvent extends BaseEvent {
    public enum ErrorCode {
        EXCEPTION,
        NO_REGISTRATION,
        SMS_ERROR
    }

    private final ErrorCode code;
    private final String transactionId;
    private final String details;
    private final String message;

    public FatalErrorEvent(Context context, ErrorCode code, String transactionId, String details, String message) {
        super(context, "fatal_error");
        this.code = code;
        this.transactionId = transactionId;
        this.details = details;
        this.message = message;
    }

    @Override
    void addQueries(HttpRequestOptions.QueryBuilder queries) {
        queries.query("code", code.name())
                .query("event_id", transactionId)
                .query("details", details)
                .query("message", message);
    }
}
