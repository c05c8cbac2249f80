package com.belvaren.monetize.httpclient;

/**
 * What came back: success means an HTTP 2xx answer; answer is "" when nothing was read.
 */
public class HttpRequestResult {
    public final boolean isSuccess;
    public final int httpCode;
    public final String answer;

    public HttpRequestResult(boolean isSuccess, int httpCode, String answer) {
        this.isSuccess = isSuccess;
        this.httpCode = httpCode;
        this.answer = answer;
    }
}
