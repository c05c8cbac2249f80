package com.welretia.cn.sub.video.vast.activity;

import android.widget.TextView;

/**
 * UI-thread runnable that shows either the countdown or the final skip text on the label with view
 * id 10002.
 */
final class SkipLabelUpdater implements Runnable {
    private ProgressTimerTask progressTask;
    private int elapsedMs;

    SkipLabelUpdater(ProgressTimerTask progressTimerTask, int elapsedMs) {
        this.progressTask = progressTimerTask;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public final void run() {
        if (progressTask.skipOffset > 0) {
            TextView skipLabel = progressTask.activity.rootLayout.findViewById(10002);
            // Compares elapsed milliseconds against skipOffset seconds. With skipOffset 5, this
            // passes from 5000 ms on.
            if (elapsedMs >= progressTask.skipOffset * 1000) {
                skipLabel.setText("\u8df3\u8fc7\u89c6\u9891");
                // Skipping is allowed from here on and the control is shown.
                VASTAdActivity.setSkipEnabled(progressTask.activity, true);
                VASTAdActivity.setSkipVisible(progressTask.activity, true);
                return;
            }
            // Whole seconds remaining, rounded down in elapsed time. For example, offset 5 at 2300
            // ms shows 3.
            skipLabel.setText("\u64ad\u653e{rep}\u79d2\u540e\n\u8df3\u8fc7\u89c6\u9891".replace("{rep}", "" + (progressTask.skipOffset - elapsedMs / 1000)));
        }
    }
}
