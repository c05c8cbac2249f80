package com.belvaren.monetize.httpclient;

import android.content.Context;

import java.util.List;

/**
 * Starts the options of a request to the billing server at the path; the host is
 * {@link #DEFAULT_DOMAIN} unless the caller names another.
 */
public class MSDKRequest {
    public static final String DEFAULT_DOMAIN = "billing-api.example";

    public static HttpRequestOptions.Builder get(String path, Context context) {
        return new HttpRequestOptions.Builder()
                .method(HttpRequestOptions.GET)
                .domain(DEFAULT_DOMAIN)
                .path(path);
    }

    public static HttpRequestOptions.Builder post(String path, List<HttpRequestOptions.QueryParam> queries, Context context) {
        return new HttpRequestOptions.Builder()
                .method(HttpRequestOptions.POST)
                .domain(DEFAULT_DOMAIN)
                .path(path)
                .queries(queries);
    }
}
