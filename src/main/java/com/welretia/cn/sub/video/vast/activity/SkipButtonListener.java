package com.welretia.cn.sub.video.vast.activity;

import android.view.View;

import com.welretia.cn.sub.video.vast.model.TRACKING_EVENTS_TYPE;

/**
 * Click handler for the skip control; clicks do nothing until the activity sets skipEnabled.
 */
final class SkipButtonListener implements View.OnClickListener {

    private VASTAdActivity activity;

    SkipButtonListener(VASTAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.skipEnabled) {
            // Report the skip of the ad playing, then switch playback.
            activity.processEvent(TRACKING_EVENTS_TYPE.skip);
            activity.switchPlay(true);
        }
    }
}
