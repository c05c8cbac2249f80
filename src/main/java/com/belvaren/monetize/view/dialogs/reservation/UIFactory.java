/*
 * Static helpers that build the dialog's widgets in code with a given view id. They make text
 * views centred horizontally and buttons that fill the width of a LinearLayout parent with wrapped
 * height.
 */
package com.belvaren.monetize.view.dialogs.reservation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UIFactory {
    /**
     * Starts with empty text, for views filled in later, such as the timer.
     */
    public static TextView createText(int id, @NonNull Context context) {
        return createText(id, "", context);
    }

    public static TextView createText(int id, @NonNull String text, @NonNull Context context) {
        TextView textView = new TextView(context);
        textView.setId(id);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        return textView;
    }

    public static Button createButton(int id, @NonNull String text, @NonNull Context context) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }
}
