/*
 * Ties a numeric payment method to its list of confirmation rules, read from JSON with the expiry
 * fields inherited from Expiring.
 */
package com.belvaren.monetize.entity.settings.confirmation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.entity.settings.Expiring;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Confirmation_256 extends Expiring {
    @JsonProperty("payment_method")
    private Integer payment_method;

    /**
     * The JSON key "settings" maps here; no default list is created, so it stays null when the key
     * is absent.
     */
    @JsonProperty("settings")
    private List<ConfirmationSettings> confirmationSettings;

    public Integer getPayment_method() {
        return payment_method;
    }

    public void setPayment_method(Integer payment_method) {
        this.payment_method = payment_method;
    }

    public List<ConfirmationSettings> getConfirmationSettings() {
        return confirmationSettings;
    }

    public void setConfirmationSettings(List<ConfirmationSettings> confirmationSettings) {
        this.confirmationSettings = confirmationSettings;
    }
}
