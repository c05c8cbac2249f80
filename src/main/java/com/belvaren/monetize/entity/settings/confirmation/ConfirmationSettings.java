/*
 * Holds one confirmation rule read by Jackson from JSON: a service number and two flags, with
 * unknown keys ignored.
 */
package com.belvaren.monetize.entity.settings.confirmation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfirmationSettings {

    @JsonProperty("service_number")
    private String service_number;

    /**
     * Boxed, so an absent key stays null rather than false, and callers must handle null before
     * unboxing.
     */
    @JsonProperty("aoc")
    private Boolean aoc;

    /**
     * Also boxed; null when the JSON omits the key.
     */
    @JsonProperty("client_confirmation_needed")
    private Boolean client_confirmation_needed;

    public String getService_number() {
        return service_number;
    }

    public void setService_number(String service_number) {
        this.service_number = service_number;
    }

    public Boolean getAoc() {
        return aoc;
    }

    public void setAoc(Boolean aoc) {
        this.aoc = aoc;
    }

    public Boolean getClient_confirmation_needed() {
        return client_confirmation_needed;
    }

    public void setClient_confirmation_needed(Boolean client_confirmation_needed) {
        this.client_confirmation_needed = client_confirmation_needed;
    }
}
