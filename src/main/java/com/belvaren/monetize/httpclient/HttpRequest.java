package com.belvaren.monetize.httpclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belvaren.monetize.util.Logging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one request over http with HttpURLConnection: GET sends the parameters in the query,
 * POST as a form body. It blocks, so it is called off the main thread.
 */
public class HttpRequest {
    private static final int TIMEOUT_MS = 15 * 1000;

    private final HttpRequestOptions options;
    private final Logging logging = new Logging(HttpRequest.class.getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    public HttpRequest(Context context, HttpRequestOptions options) {
        this.options = options;
    }

    @SuppressWarnings({"MissingPermission"})
    public static boolean isNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * A failed connection gives isSuccess false, code 0 and an empty answer.
     */
    public HttpRequestResult get() {
        HttpURLConnection conn = null;
        try {
            boolean post = HttpRequestOptions.POST.equals(options.method);
            String query = options.encodedQuery();
            String url = "http://" + options.domain + options.path + (!post && !query.isEmpty() ? "?" + query : "");
            logging.log(options.method + " " + url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(options.method);
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String answer = in != null ? read(in) : "";
            logging.log(code + " " + answer);
            return new HttpRequestResult(code >= 200 && code < 300, code, answer);
        } catch (Exception e) {
            logging.err("request failed: " + e);
            return new HttpRequestResult(false, 0, "");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }
}
