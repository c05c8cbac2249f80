/*
 * Lists, per payment type, the operators allowed for delegated payment, plus a default reservation
 * lifetime in seconds, read from JSON with the expiry fields inherited from Expiring.
 */
package com.belvaren.monetize.entity.settings.delegated;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.entity.settings.Expiring;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Delegated_512 extends Expiring {
    @JsonProperty("allowed_operators")
    private PaymentTypeItem allowedOperators;

    /**
     * Primitive long, so an absent key reads as 0 rather than null.
     */
    @JsonProperty("default_reservation_expiration_sec")
    private long default_reservation_expiration_sec;

    public PaymentTypeItem getAllowedOperators() {
        return allowedOperators;
    }

    public long getDefault_reservation_expiration_sec() {
        return default_reservation_expiration_sec;
    }
}
