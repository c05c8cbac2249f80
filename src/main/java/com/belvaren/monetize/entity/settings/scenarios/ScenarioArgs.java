/*
 * Carries the landing_page flag; as a primitive, an absent key reads as false.
 */
package com.belvaren.monetize.entity.settings.scenarios;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ScenarioArgs {
    @JsonProperty("landing_page")
    private boolean landing_page;

    public boolean isLandingPage() {
        return landing_page;
    }
}
