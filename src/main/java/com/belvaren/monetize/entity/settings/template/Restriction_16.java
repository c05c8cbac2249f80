package com.belvaren.monetize.entity.settings.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A region where payment SMS get no delivery report.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Restriction_16 {
    @JsonProperty("region")
    private Integer region;

    public Integer getRegion() {
        return region;
    }
}
