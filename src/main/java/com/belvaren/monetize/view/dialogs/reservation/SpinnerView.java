/*
 * A Spinner backed by an ArrayAdapter of RegionData, whose rows use the platform's simple spinner
 * layouts and each item's toString. setData replaces every item, while addItem and clear change
 * the list in place.
 */
package com.belvaren.monetize.view.dialogs.reservation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.belvaren.monetize.entity.settings.data.RegionData;

public class SpinnerView extends Spinner {

    private ArrayAdapter<RegionData> arrayAdapter;

    /**
     * Leaves arrayAdapter unset, so setData, addItem and clear need the (Context, int)
     * constructor.
     */
    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the given view id and full width by wrapped height, and attaches a new adapter.
     */
    public SpinnerView(Context context, int id) {
        super(context);
        setId(id);
        setTag(true);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        arrayAdapter = new ArrayAdapter<RegionData>(context, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(arrayAdapter);
    }

    public void setData(RegionData[] data) {
        arrayAdapter.clear();
        arrayAdapter.addAll(data);
    }

    public void addItem(RegionData item) {
        arrayAdapter.add(item);
    }

    public void clear() {
        arrayAdapter.clear();
    }
}
