/*
 * Names one payment method and its scenario parameters, read from JSON with the expiry fields
 * inherited from Expiring.
 */
package com.belvaren.monetize.entity.settings.paymethod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.entity.settings.Expiring;
import com.belvaren.monetize.entity.settings.scenarios.ScenarioArgs;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentMethod_2 extends Expiring {
    @JsonProperty("payment_method")
    String payment_method;

    /**
     * Uses the same ScenarioArgs type as scenario steps, so it carries the same landing-page flag.
     */
    @JsonProperty("parameters")
    ScenarioArgs parameters;

    public String getPayment_method() {
        return payment_method;
    }

    public ScenarioArgs getParameters() {
        return parameters;
    }
}
