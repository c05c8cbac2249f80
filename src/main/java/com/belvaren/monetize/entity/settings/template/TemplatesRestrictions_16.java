package com.belvaren.monetize.entity.settings.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.entity.settings.Expiring;

import java.util.ArrayList;
import java.util.List;

/**
 * The response templates block: SMS templates and region restrictions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplatesRestrictions_16 extends Expiring {
    @JsonProperty("templates")
    private List<Template_16> templates = new ArrayList<>();

    @JsonProperty("restrictions")
    private List<Restriction_16> restrictions = new ArrayList<>();

    public List<Template_16> getTemplates() {
        return templates;
    }

    public List<Restriction_16> getRestrictions() {
        return restrictions;
    }
}
