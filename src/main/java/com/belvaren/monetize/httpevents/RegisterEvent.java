package com.belvaren.monetize.httpevents;

import android.content.Context;

import com.belvaren.monetize.httpclient.HttpRequestOptions;

/**
 * Reports whether registration by SMS succeeded.
 */
public class RegisterEvent extends BaseEvent {
    private final boolean success;

    public RegisterEvent(Context context, boolean success) {
        super(context, "register");
        this.success = success;
    }

    @Override
    void addQueries(HttpRequestOptions.QueryBuilder queries) {
        queries.query("success", String.valueOf(success));
    }
}
