package com.welretia.cn.sub.video.vast.activity;

import android.util.Log;

import com.welretia.cn.sub.video.util.AdLogger;
import com.welretia.cn.sub.video.vast.model.TRACKING_EVENTS_TYPE;

import java.util.TimerTask;

/**
 * Timer task that polls playback position, reports quartile events, refreshes the skip label and
 * gives up if playback never starts.
 */
final class ProgressTimerTask extends TimerTask {
    final VASTAdActivity activity;
    private int durationMs;
    /**
     * skipOffset is in seconds; SkipLabelUpdater compares it against milliseconds times 1000.
     */
    final int skipOffset;

    ProgressTimerTask(VASTAdActivity vastAdActivity, int durationMs, int skipOffset) {
        this.activity = vastAdActivity;
        this.durationMs = durationMs;
        this.skipOffset = skipOffset;
    }

    @Override
    public final void run() {
        int currentPosMs = activity.videoView.getCurrentPosition();
        // A position of 0 is read as "not started yet" and handled by the wait branch below.
        if (currentPosMs != 0) {
            int progressPercent;
            try {
                // Playback has begun, so reset the start wait counter.
                if (activity.startWaitMs != 0) {
                    activity.startWaitMs = 0;
                }
                // Integer percent, e.g. 7500 ms of 30000 ms gives 25. A durationMs of 0 throws,
                // and the task cancels itself.
                progressPercent = (currentPosMs * 100) / durationMs;
            } catch (Exception e) {
                AdLogger.logInfo("mediaPlayer.getCurrentPosition exception: " + e.getMessage());
                cancel();
                return;
            }
            if (activity.skipAllowed) {
                activity.runOnUiThread(new SkipLabelUpdater(this, currentPosMs));
            }
            // quartileIndex steps through 0..3, and each step needs 25% more progress. Thresholds
            // are 0, 25, 50 and 75, so at most one event fires per tick.
            if (progressPercent >= activity.quartileIndex * 25) {
                if (activity.quartileIndex == 0) {
                    AdLogger.logInfo("Video at start: (" + progressPercent + "%)");
                    activity.processEvent(TRACKING_EVENTS_TYPE.start);
                } else if (activity.quartileIndex == 1) {
                    AdLogger.logInfo("Video at first quartile: (" + progressPercent + "%)");
                    activity.processEvent(TRACKING_EVENTS_TYPE.firstQuartile);
                } else if (activity.quartileIndex == 2) {
                    AdLogger.logInfo("Video at midpoint: (" + progressPercent + "%)");
                    activity.processEvent(TRACKING_EVENTS_TYPE.midpoint);
                } else if (activity.quartileIndex == 3) {
                    AdLogger.logInfo("Video at third quartile: (" + progressPercent + "%)");
                    activity.processEvent(TRACKING_EVENTS_TYPE.thirdQuartile);
                    // No later quartile is tracked here, so the timer stops after the third
                    // quartile.
                    activity.stopQuartileTimer();
                }
                activity.quartileIndex = activity.quartileIndex + 1;
            }
            return;
        }
        try {
            Log.i("1231231", activity.startWaitMs + " ss");
            // Adds 250 per tick of position 0, which assumes the timer period is 250 ms. 15000 is
            // then about 60 ticks.
            activity.startWaitMs = activity.startWaitMs + 250;
            if (activity.startWaitMs > 15000) {
                // Runs on the UI thread. This branch has no guard against repeats, so the runnable
                // is posted again on each later zero tick.
                activity.runOnUiThread(new PlaybackTimeoutRunnable(this));
            }
        } catch (Exception e) {
            AdLogger.logInfo("mediaPlayer.getCurrentPosition exception: " + e.getMessage());
            cancel();
        }
    }
}
