package com.belvaren.monetize.entity.settings.localization;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.entity.settings.Expiring;

/**
 * One localized text: its id, the lower-case country it is for, and the text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Localization_128 extends Expiring {
    /** The locale used when there is no text for the device's country. */
    public static final String DEFAULT_LOCALIZE = "default";

    @JsonProperty("id")
    private String id;

    @JsonProperty("loc")
    private String loc;

    @JsonProperty("val")
    private String val;

    public String getId() {
        return id;
    }

    public String getLoc() {
        return loc;
    }

    public String getVal() {
        return val;
    }
}
