/*
 * One step of a payment scenario: its position, the payment method name and the arguments for that
 * method, bound from JSON.
 */
package com.belvaren.monetize.entity.settings.scenarios;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ScenarioStep {

    /**
     * Primitive int, so a missing order_no becomes 0; Scenarios_64 walks steps in list order, not
     * by this number.
     */
    @JsonProperty("order_no")
    private int order_no;

    @JsonProperty("payment_method")
    private String payment_method;

    @JsonProperty("parameters")
    private ScenarioArgs parameters;

    public int getOrder_no() {
        return order_no;
    }

    public String getPayment_method() {
        return payment_method;
    }

    public ScenarioArgs getParameters() {
        return parameters;
    }

}
