package com.welretia.cn.sub.video.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends tracking URLs with a GET, one after another on a background thread.
 */
public final class TrackingPinger {
    private static final ExecutorService PINGS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "vast-tracking");
        thread.setDaemon(true);
        return thread;
    });

    private TrackingPinger() {
    }

    /** Queues a GET of url; its answer is only logged. */
    public static void ping(final String url) {
        PINGS.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                AdLogger.logInfo("tracked " + url + ": " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                AdLogger.logInfo("tracking failed " + url + ": " + e);
            }
        });
    }
}
