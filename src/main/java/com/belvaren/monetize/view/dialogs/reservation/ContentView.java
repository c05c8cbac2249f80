/*
 * Shows the reservation's price text above a timer line, in a column that ReservationRootView sets
 * up. updateText replaces the price text, updateTime reformats the timer on each tick, and
 * setState only shows or hides the timer.
 */
package com.belvaren.monetize.view.dialogs.reservation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.monetize.util.ServiceUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ContentView extends LinearLayout {
    /**
     * These fixed ids (7 to 9) differ from the ids 1 to 5 that ReservationRootView gives its own
     * children.
     */
    private static final int TEXT_VIEW_TIMER_TEXT_ID = 8;
    private static final int TEXT_VIEW_PRICE_TEXT_ID = 9;
    private static final int VIEW_ROOT_ID = 7;

    private TextView timerTextView;
    private TextView priceTextView;
    /**
     * Created on the first updateTime and then reused, so each later tick only resets its
     * milliseconds.
     */
    private Date date;

    public ContentView(Context context) {
        super(context);

        setId(VIEW_ROOT_ID);

        priceTextView = UIFactory.createText(TEXT_VIEW_PRICE_TEXT_ID, "", getContext());
        int padding = (int) ServiceUtils.dpToPx(getContext(), 10);
        priceTextView.setPadding(0, padding, 0, padding);
        addView(priceTextView);

        timerTextView = UIFactory.createText(TEXT_VIEW_TIMER_TEXT_ID, getContext());
        timerTextView.setPadding(0, padding, 0, padding);
        addView(timerTextView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setState(boolean success) {
        timerTextView.setVisibility(success ? VISIBLE : GONE);
    }

    public void updateTime(long time) {
        if (date == null) {
            date = new Date(time);
        }

        date.setTime(time);
        // Uses the default locale's time style, so the value is shown as a wall-clock time in the
        // default time zone. For example, 3,600,000 ms is 01:00 UTC on 1 January 1970, not a
        // one-hour countdown.
        DateFormat sdf = SimpleDateFormat.getTimeInstance();
        timerTextView.setText(sdf.format(date));
    }

    public void updateText(@NonNull String text) {
        priceTextView.setText(text);
    }
}
