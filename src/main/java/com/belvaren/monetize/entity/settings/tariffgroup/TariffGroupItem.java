package com.belvaren.monetize.entity.settings.tariffgroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The price of a tariff group for one payment method, in cents of its currency.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TariffGroupItem {
    @JsonProperty("method")
    private String method;

    @JsonProperty("price")
    private Double price;

    @JsonProperty("currency")
    private String currency;

    public String getMethod() {
        return method;
    }

    public Double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
