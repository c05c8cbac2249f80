/*
 * Reads a server reply and reports success when its "result" key equals "success".
 */
package com.belvaren.monetize.entity.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.parsing.JacksonShared;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseServerResult {
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_ERROR = "error";

    @JsonProperty("result")
    private String result;

    public static BaseServerResult newInstance(String json) {
        return JacksonShared.newInstanceByJson(json, BaseServerResult.class);
    }

    public boolean isSuccess() {
        // The comparison ignores case, so "SUCCESS" counts, and a missing result gives false
        // rather than throwing.
        return RESULT_SUCCESS.equalsIgnoreCase(result);
    }
}
