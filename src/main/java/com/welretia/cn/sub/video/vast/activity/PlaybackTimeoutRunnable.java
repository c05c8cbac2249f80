package com.welretia.cn.sub.video.vast.activity;

import android.media.MediaPlayer;

import com.welretia.cn.sub.video.util.AdLogger;

/**
 * UI-thread runnable for playback that has not started within the wait: reopens the video once,
 * then gives up as a playback error.
 */
final class PlaybackTimeoutRunnable implements Runnable {
    private ProgressTimerTask progressTask;

    PlaybackTimeoutRunnable(ProgressTimerTask progressTimerTask) {
        this.progressTask = progressTimerTask;
    }

    @Override
    public final void run() {
        VASTAdActivity activity = progressTask.activity;
        // Runnables posted by later ticks find the wait already reset by the first.
        if (activity.startWaitMs <= 15000 || activity.isFinishing()) {
            return;
        }
        activity.startWaitMs = 0;
        if (activity.retries < 1) {
            activity.retries++;
            AdLogger.logInfo("playback has not started, reopening the video");
            activity.videoView.resume();
            activity.videoView.start();
            return;
        }
        activity.stopQuartileTimer();
        activity.onError(null, MediaPlayer.MEDIA_ERROR_TIMED_OUT, 0);
    }
}
