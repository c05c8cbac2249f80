/*
 * Describes one HTTP request and, once NetTask has run it, its response body and headers.
 * Instances come only from the nested URLRequestBuilder. The builder joins a base domain, path
 * segments and query parameters into the URI, defaults the method to GET, and copies the other
 * settings across. NetTask reads the getters to set up the connection and writes results back
 * through setResponse and setResponseHeaders. toRequestString and toResponseString format the two
 * halves for logging.
 */
package com.zenvolio.games.g2048.net.core;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * URLRequest=URI+HTTPMethod+PostData+InputRequestHeaders+OutputResponseBody+OutputHeaders
 */
public final class URLRequest {
    private String response;
    private Map<String, List<String>> responseHeaders;
    private Map<String, String> requestHeaders;
    private boolean followRedirect;
    private String method;
    private URI uri;
    private String postData;
    private boolean isFollowRedirect;
    private long startDelay;

    /**
     * Private, so build is the only way to get an instance. Both maps start empty, but build then
     * replaces requestHeaders with the builder's map, which is null if addHeader was never called.
     */
    private URLRequest() {
        requestHeaders = new HashMap<>();
        responseHeaders = new HashMap<>();
    }

    public String toRequestString() {
        StringBuilder stringBuilder = new StringBuilder();

        // Requires a non-null uri. NetTask checks for a null URI before it logs this string.
        stringBuilder.append(uri.toString());
        stringBuilder.append("\n");
        if (requestHeaders != null) {
            stringBuilder.append("request headers:");
            stringBuilder.append("\n");
            Set<String> strings = requestHeaders.keySet();
            for (String string : strings) {
                stringBuilder.append(string);
                stringBuilder.append("=");
                stringBuilder.append(requestHeaders.get(string));
                stringBuilder.append("\n");
            }
        }

        stringBuilder.append("method: ");
        stringBuilder.append(method);
        stringBuilder.append("\n");

        if (postData != null) {
            stringBuilder.append("post data:");
            stringBuilder.append("\n");
            stringBuilder.append(postData);
            stringBuilder.append("\n");
        }

        return stringBuilder.toString();
    }

    public String toResponseString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("response headers:");
        stringBuilder.append("\n");
        // Maps from HttpURLConnection usually include a null key for the status line, which prints
        // here as "null=[...]".
        if (responseHeaders != null) {
            Set<String> strings = responseHeaders.keySet();
            for (String string : strings) {
                stringBuilder.append(string);
                stringBuilder.append("=");
                stringBuilder.append(responseHeaders.get(string));
                stringBuilder.append("\n");
            }
        }

        stringBuilder.append("response string:");
        stringBuilder.append("\n");

        if (response != null) {
            stringBuilder.append(response);
        }

        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        return toRequestString() + toResponseString();
    }

    public String getResponse() {
        return response;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Returns every value sent for that header, or null when the header is absent.
     */
    public List<String> getResponseHeader(String headerName) {
        return responseHeaders.get(headerName);
    }

    public URI getUri() {
        return uri;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setResponseHeaders(Map<String, List<String>> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public String getMethod() {
        return method;
    }

    public String getPostData() {
        return postData;
    }

    public boolean useFollowRedirects() {
        return isFollowRedirect;
    }

    public long getStartDelay() {
        return startDelay;
    }

    public static class URLRequestBuilder {

        private String baseDomain;
        private boolean followRedirect;
        private ArrayList<String> pathList;
        private ArrayList<String> queryParamsList;
        private String method;
        private Map<String, String> inputHeaderFields;
        private long startDelay;
        private String postData;

        public URLRequestBuilder setStartDelay(long startDelay) {
            this.startDelay = startDelay;
            return this;
        }

        public URLRequestBuilder setIsFollowRedirect(boolean followRedirect) {
            this.followRedirect = followRedirect;
            return this;
        }

        public URLRequestBuilder setBaseDomain(String url) {
            this.baseDomain = url;
            return this;
        }

        public URLRequestBuilder setMethod(String method) {
            this.method = method;
            return this;
        }

        public URLRequestBuilder setPostData(String postData) {
            this.postData = postData;
            return this;
        }

        /**
         * Each segment gets a leading slash and is not encoded. For example,
         * addPath("api").addPath("top") contributes "/api/top".
         */
        public URLRequestBuilder addPath(String s) {
            if (pathList == null) {
                pathList = new ArrayList<>();
            }
            pathList.add("/" + s);
            return this;
        }

        /**
         * Values whose String.valueOf is empty are dropped. A null value becomes the text "null"
         * and is kept. Values are URL-encoded; keys are added as given.
         */
        public URLRequestBuilder addQueryParam(String key, Object value) {
            if (queryParamsList == null) {
                queryParamsList = new ArrayList<>();
            }
            // For example, addQueryParam("id", 5) adds "id=5", while addQueryParam("q", "") adds
            // nothing.
            if (String.valueOf(value).length() != 0) {
                queryParamsList.add(key + "=" + Uri.encode(String.valueOf(value)));
            }
            return this;
        }

        public URLRequestBuilder addPost(String key) {

            return this;
        }

        public URLRequestBuilder addHeader(String key, String value) {
            if (inputHeaderFields == null) {
                inputHeaderFields = new HashMap<>();
            }
            inputHeaderFields.put(key, value);
            return this;
        }

        /**
         * A missing method is stored back into the builder as GET, so later builds from the same
         * builder also use GET.
         */
        public URLRequest build() {
            URLRequest urlRequest = new URLRequest();
            if (method == null) {
                method = "GET";
            }
            urlRequest.uri = createURI();
            urlRequest.method = method;
            urlRequest.postData = postData;
            urlRequest.isFollowRedirect = followRedirect;
            // The builder's map object is handed over, so addHeader calls made on the builder
            // after build also change this request's headers.
            urlRequest.requestHeaders = inputHeaderFields;
            urlRequest.followRedirect = followRedirect;
            urlRequest.startDelay = startDelay;
            return urlRequest;
        }

        /**
         * With no base domain the URI is empty, and paths and params are ignored. Returns null on
         * a syntax error, and NetTask then reports the request through handleError.
         */
        private URI createURI() {
            StringBuilder stringBuilder = new StringBuilder();
            if (baseDomain != null) {
                stringBuilder.append(baseDomain);

                if (pathList != null) {
                    for (String s : pathList) {
                        stringBuilder.append(s);
                    }
                }

                if (queryParamsList != null) {

                    stringBuilder.append("?");

                    for (String s : queryParamsList) {
                        stringBuilder.append(s);
                        stringBuilder.append("&");
                    }

                    stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
                }
            }
            URI uri = null;
            try {
                uri = new URI(stringBuilder.toString());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return uri;
        }
    }
}
