package com.belvaren.monetize.httpevents;

import android.content.Context;

import com.belvaren.monetize.core.Monetize;
import com.belvaren.monetize.httpclient.HttpRequest;
import com.belvaren.monetize.httpclient.HttpRequestOptions;
import com.belvaren.monetize.httpclient.MSDKRequest;
import com.belvaren.monetize.util.ServiceUtils;

/**
 * An event reported to the billing server: a POST to /api3/event/NAME with the app's promotion id,
 * the library version and the event's own parameters, sent on its own thread.
 */
abstract class BaseEvent {
    protected final Context context;
    private final String name;

    BaseEvent(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /** Adds the event's own parameters. */
    abstract void addQueries(HttpRequestOptions.QueryBuilder queries);

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequestOptions.QueryBuilder queries = new HttpRequestOptions.QueryBuilder()
                        .query("promotion", new ServiceUtils(context).getPromotionId().toString())
                        .query("ver", Monetize.LIB_VERSION.toString());
                addQueries(queries);
                String path = "/api3/event/" + name;
                new HttpRequest(context, MSDKRequest.post(path, queries.build(), context).build()).get();
            }
        }).start();
    }
}
