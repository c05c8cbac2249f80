package com.welretia.cn.sub.video.vast.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Where a click on the video, a companion or an icon leads and whom it reports to; for a companion
 * also the URLs reported when it is shown.
 */
public class VASTClicks implements Serializable {
    private final String clickThrough;
    private final ArrayList<String> clickTracking;
    private final ArrayList<String> trackingEvent;

    public VASTClicks(String clickThrough, ArrayList<String> clickTracking,
            ArrayList<String> trackingEvent) {
        this.clickThrough = clickThrough;
        this.clickTracking = clickTracking;
        this.trackingEvent = trackingEvent;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public ArrayList<String> getClickTracking() {
        return clickTracking;
    }

    /** The companion's creativeView tracking URLs. */
    public ArrayList<String> getTrackingEvent() {
        return trackingEvent;
    }
}
