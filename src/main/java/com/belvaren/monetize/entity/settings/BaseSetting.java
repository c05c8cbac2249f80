package com.belvaren.monetize.entity.settings;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON keys are ignored, so newer server fields don't break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseSetting<T> extends Expiring {
    @JsonProperty("data")
    private List<DataObject<T>> data = new ArrayList<>();


    public List<DataObject<T>> getData() {
        return data;
    }

    public void setData(List<DataObject<T>> data) {
        this.data = data;
    }


    /*This method filters items by the user's operator info - by 3 params (mcc, mnc, regionCode)
    *
    * user: mcc=a, mnc=b, regionCode=c
    * kept items:
    * 1) [mcc=a, mnc=b, regionCode=c]
    * 2) [mcc=a, mnc=b]
    * 3) items which have null for mcc/mnc and regionCode
    * items with only a regionCode are dropped
    * */
    public static <TYPE> BaseSetting<TYPE> getFilteredData(@Nullable String mcc, @Nullable String mnc, @Nullable Integer regionCode, List<DataObject<TYPE>> data) {
        // Returns an empty result, not null, when the user's mcc is missing; the caller gets a
        // fresh instance whose data list is always non-null.
        BaseSetting<TYPE> list = new BaseSetting<TYPE>();
        // Only mcc is tested here; a null or non-numeric mnc is caught per item by the
        // NumberFormatException handler, which drops every item.
        if (TextUtils.isEmpty(mcc) || TextUtils.isEmpty(mcc)) {
            return list;
        }
        for (DataObject<TYPE> doc : data) {
            try {
                boolean hasOperator = doc.getMcc() != null && doc.getMnc() != null;
                boolean hasRegion = doc.getRegionId() != null;
                Integer currentMcc = Integer.parseInt(mcc);
                Integer currentMnc = Integer.parseInt(mnc);
                // An item with neither operator nor region matches any user; an item with only a
                // region starts unmatched and stays dropped.
                boolean filtered = !hasOperator && !hasRegion;
                if (hasOperator) {
                    filtered = doc.getMcc().equals(currentMcc) && doc.getMnc().equals(currentMnc);
                }
                // The region is checked only after the operator matched, so a regional item must
                // also name the user's mcc and mnc.
                if (hasRegion && filtered) {
                    filtered = doc.getRegionId().equals(regionCode);
                }
                if (filtered) {
                    list.data.add(doc);
                }
            } catch (NumberFormatException e) {
                // mcc or mnc is not a number: item is skipped
            }
        }
        return list;
    }

}
