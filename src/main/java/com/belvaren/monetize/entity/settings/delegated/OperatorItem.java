package com.belvaren.monetize.entity.settings.delegated;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An operator that accepts delegated payments, by mcc and mnc as strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OperatorItem {
    @JsonProperty("mcc")
    private String mcc;

    @JsonProperty("mnc")
    private String mnc;

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }
}
