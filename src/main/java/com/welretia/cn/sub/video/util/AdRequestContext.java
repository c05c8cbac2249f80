package com.welretia.cn.sub.video.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app a VAST request is made for: opens ad-server requests with its User-Agent.
 */
public class AdRequestContext {
    private final Context context;

    public AdRequestContext(Context context) {
        this.context = context;
    }

    /** GETs url and returns its body; any status but 200 is an IOException. */
    public InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent",
                System.getProperty("http.agent") + " " + context.getPackageName());
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection.getInputStream();
    }
}
