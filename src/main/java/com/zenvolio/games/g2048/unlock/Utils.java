/*
 * Replaces an activity's content with a full-screen black horizontal layout whose only child is a
 * centred waiting message at 26 sp.
 */
package com.zenvolio.games.g2048.unlock;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Utils {

    public static void createRootView(Activity activity) {
        LinearLayout layoutView = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutView.setBackgroundColor(Color.BLACK);
        layoutView.setOrientation(LinearLayout.HORIZONTAL);
        layoutView.setLayoutParams(layoutParams);
        // The text spans the full width, so setGravity on the view is what centres the words; the
        // layout gravity alone would not centre text inside a full-width view.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;
        TextView bodyTextView = new TextView(activity);
        bodyTextView.setGravity(Gravity.CENTER);
        bodyTextView.setTextSize(26);
        bodyTextView.setText("Подождите...");
        layoutView.addView(bodyTextView, textParams);
        // These RelativeLayout params passed to setContentView replace the LinearLayout params set
        // earlier, and both fill the window.
        RelativeLayout.LayoutParams viewLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.setContentView(layoutView, viewLayout);
    }
}
