package com.belvaren.monetize.entity.settings.tariffgroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.entity.settings.Expiring;

import java.util.ArrayList;
import java.util.List;

/**
 * A named product price, with one item per payment method.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TariffGroup_32 extends Expiring {
    /** Runtime storage key of the chosen group's JSON. */
    public static final String TAG = TariffGroup_32.class.getName();

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("items")
    private List<TariffGroupItem> items = new ArrayList<>();

    public static TariffGroup_32 newInstance(String json) {
        return newInstance(TariffGroup_32.class, json);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<TariffGroupItem> getItems() {
        return items;
    }
}
