package com.belvaren.monetize.entity.settings.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.entity.settings.Expiring;

/**
 * System settings: the service number for requests and the waits, in seconds, for a payment
 * answer and for the operator's confirmation SMS.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemSetting_1 extends Expiring {
    @JsonProperty("request_sn")
    private String request_sn;

    @JsonProperty("payment_timeout_sec")
    private Integer payment_timeout_sec;

    @JsonProperty("aoc_timeout_sec")
    private Integer aoc_timeout_sec;

    public String getRequest_sn() {
        return request_sn;
    }

    public Integer getPayment_timeout_sec() {
        return payment_timeout_sec;
    }

    public Integer getAoc_timeout_sec() {
        return aoc_timeout_sec;
    }
}
