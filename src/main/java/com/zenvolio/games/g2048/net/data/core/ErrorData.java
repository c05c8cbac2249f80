/*
 * Holds the status and message of an error reply; parse reads both with optString, so a missing
 * key leaves an empty string rather than null.
 */
package com.zenvolio.games.g2048.net.data.core;

import org.json.JSONObject;

public class ErrorData extends ResponseData{
    private String status;
    private String message;

    public void parse(JSONObject jObject) {
        status = jObject.optString("status");
        message = jObject.optString("message");
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
