package com.belvaren.monetize.entity.settings.data;

/**
 * A spinner entry: the name shown and the code (mcc or mnc) it stands for.
 */
public class RegionData {
    private final String name;
    private final String value;

    public RegionData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
