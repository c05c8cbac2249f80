/*
 * Runs one HTTP request on a new background thread each time start is called. The subclass
 * supplies a URLRequest through createRequest, and an optional delay is waited out. The connection
 * is then given its headers, method and body, and the response text and headers are stored back on
 * the request before handleResponse runs. Any IOException along the way goes to handleError
 * instead. Both callbacks run on that worker thread, not the caller's.
 */
package com.zenvolio.games.g2048.net.core;

import android.util.Log;

import com.zenvolio.games.g2048.tools.IOUtils;
import com.zenvolio.games.g2048.tools.tasks.Task;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Set;

public abstract class NetTask extends Task {

    private static final String TAG = NetTask.class.getSimpleName();
    /**
     * Assigned on the worker thread at each start, so getRequest returns null until the first
     * createRequest has run.
     */
    private URLRequest request;

    protected URLRequest getRequest() {
        return request;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                request = createRequest();
                // The delay is in milliseconds. An interrupt only logs the exception, and the
                // request still goes ahead.
                if (request.getStartDelay() != 0) {
                    try {
                        Thread.sleep(request.getStartDelay());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {

                    // A URI that did not parse reaches handleError like any other failed request.
                    if (request.getUri() == null) {
                        throw new MalformedURLException("no URI to request");
                    }
                    URL url = request.getUri().toURL();
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                    Log.d(TAG, request.toRequestString());

                    // Headers are added first: writing a POST body in setupConnection connects,
                    // and a connected request takes no more headers.
                    addHeaders(httpURLConnection);
                    setupConnection(httpURLConnection);

                    httpURLConnection.connect();
                    int responseCode = httpURLConnection.getResponseCode();

                    InputStream inputStream;

                    // Codes 200 to 300 inclusive read the normal stream. Anything else, for
                    // example 404 or 500, reads the error stream, so handleResponse also gets
                    // error bodies.
                    if (responseCode >= 200 && responseCode <= 300) {
                        inputStream = httpURLConnection.getInputStream();
                    } else {
                        inputStream = httpURLConnection.getErrorStream();
                    }

                    String response = IOUtils.toString(inputStream);

                    request.setResponse(response);
                    request.setResponseHeaders(httpURLConnection.getHeaderFields());

                    Log.d(TAG, request.toResponseString());

                    // The connection caches the status, so this second getResponseCode returns the
                    // same value read above.
                    handleResponse(httpURLConnection.getResponseCode(), response);

                } catch (IOException e) {
                    e.printStackTrace();
                    handleError(e);
                }
            }
        }).start();
    }

    /**
     * Redirect handling and the method must be set before the body is written, because writing the
     * body opens the connection.
     */
    private void setupConnection(HttpURLConnection httpURLConnection) throws IOException {
        httpURLConnection.setInstanceFollowRedirects(request.useFollowRedirects());
        httpURLConnection.setDoInput(true);
        try {
            httpURLConnection.setRequestMethod(request.getMethod());
        } catch (ProtocolException e) {
            e.printStackTrace();
            throw e;
        }

        // The body is written only for POST with non-null data, as its UTF-8 bytes. A method the
        // connection rejects or a body it cannot take is thrown on to handleError.
        if (request.getMethod().equals("POST") && request.getPostData() != null) {
            httpURLConnection.setDoOutput(true);
            try {
                DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                outputStream.write(request.getPostData().getBytes("UTF-8"));
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Each header is added through addRequestProperty. A null map, which build produces when
     * addHeader was never called, adds none.
     */
    private void addHeaders(HttpURLConnection httpURLConnection) {
        if (request.getRequestHeaders() != null) {
            Set<String> strings = request.getRequestHeaders().keySet();
            for (String string : strings) {
                httpURLConnection.addRequestProperty(string, request.getRequestHeaders().get(string));
            }
        }
    }

    /**
     * Called on the worker thread at the start of each run, so every start gets a freshly built
     * request.
     */
    public abstract URLRequest createRequest();

    @Override
    public void stop() {

    }

    protected abstract void handleResponse(int responseCode, String response);

    /**
     * Receives a missing URI, a rejected method, a failed body write, and connect or read
     * failures.
     */
    protected abstract void handleError(IOException e);
}
