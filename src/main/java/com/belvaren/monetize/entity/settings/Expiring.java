/*
 * Base for settings that carry a millisecond timestamp and a lifetime in seconds, so a cached copy
 * can be judged stale. Jackson fills both fields from JSON, and setUpdatedAtNow stamps the local
 * clock.
 */
package com.belvaren.monetize.entity.settings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.parsing.AsJsonable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Expiring extends AsJsonable {
    @JsonProperty("updated_at_ts")
    private Long updated_at_ts;

    @JsonProperty("expiration_sec")
    private Integer expiration_sec;

    public boolean isExpired() {
        boolean isExpired = true;
        // A missing timestamp or lifetime counts as expired, so an object never stamped is treated
        // as stale.
        if ((expiration_sec != null && updated_at_ts != null)) {
            long curTs = System.currentTimeMillis();
            long diff = curTs - updated_at_ts;
            // The lifetime is multiplied as a long; for example 3600 seconds gives 3600000 ms,
            // compared against the elapsed milliseconds.
            if (diff <= expiration_sec * 1000L) {
                isExpired = false;
            }
        }
        return isExpired;
    }

    public void setUpdatedAtNow() {
        updated_at_ts = Long.valueOf(System.currentTimeMillis());
    }

}
