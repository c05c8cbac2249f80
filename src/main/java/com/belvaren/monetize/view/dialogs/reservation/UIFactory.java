package com.belvaren.monetize.view.dialogs.reservation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the plain views used by the reservation dialog, with ids assigned in code instead of from
 * layout resources.
 */
public class UIFactory {
    public static TextView createText(int id, @NonNull Context context) {
        return createText(id, "", context);
    }

    /**
     * Text is centered horizontally, and no layout params are set here.
     */
    public static TextView createText(int id, @NonNull String text, @NonNull Context context) {
        TextView titleTextView = new TextView(context);
        titleTextView.setId(id);
        titleTextView.setText(text);
        titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        return titleTextView;
    }

    /**
     * The button fills the width of a LinearLayout parent.
     */
    public static Button createButton(int id, @NonNull String text, @NonNull Context context) {
        Button processingButton = new Button(context);
        processingButton.setId(id);
        processingButton.setText(text);
        processingButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return processingButton;
    }
}
