/*
 * Groups allowed operators by payment type: the JSON keys MCOMMERCE and SMS each map to a list
 * that stays null when its key is absent.
 */
package com.belvaren.monetize.entity.settings.delegated;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentTypeItem {
    @JsonProperty("MCOMMERCE")
    private List<OperatorItem> mCommerce;

    @JsonProperty("SMS")
    private List<OperatorItem> sms;

    public List<OperatorItem> getMCommerce() {
        return mCommerce;
    }

    public List<OperatorItem> getSms() {
        return sms;
    }
}
