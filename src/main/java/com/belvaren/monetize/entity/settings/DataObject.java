package com.belvaren.monetize.entity.settings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a settings block: its values, optionally bound to an operator (mcc and mnc) and a
 * region.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataObject<T> {
    /**
     * Integer so that an entry without the field keeps null.
     */
    @JsonProperty("mcc")
    private Integer mcc;

    @JsonProperty("mnc")
    private Integer mnc;

    @JsonProperty("region_id")
    private Integer regionId;

    /**
     * An entry with no "val" key gets an empty list rather than null.
     */
    @JsonProperty("val")
    private List<T> val = new ArrayList<>();

    public Integer getMcc() {
        return mcc;
    }

    public Integer getMnc() {
        return mnc;
    }

    public Integer getRegionId() {
        return regionId;
    }

    public List<T> getVal() {
        return val;
    }
}
