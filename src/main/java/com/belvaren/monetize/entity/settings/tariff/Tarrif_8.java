package com.belvaren.monetize.entity.settings.tariff;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.entity.settings.Expiring;

/**
 * An SMS tariff: the amount in cents and its currency, charged by an SMS with the prefix to the
 * service number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tarrif_8 extends Expiring {
    /** Runtime storage key of the chosen tariff's JSON. */
    public static final String TAG = Tarrif_8.class.getName();

    @JsonProperty("amount")
    private Integer amount;

    @JsonProperty("currency")
    private String currency;

    @JsonProperty("prefix")
    private String prefix;

    @JsonProperty("service_number")
    private String service_number;

    public static Tarrif_8 newInstance(String json) {
        return newInstance(Tarrif_8.class, json);
    }

    public Integer getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getService_number() {
        return service_number;
    }
}
