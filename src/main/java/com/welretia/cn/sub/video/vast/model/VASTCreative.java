package com.welretia.cn.sub.video.vast.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The linear creative an ad plays, with the wrappers' tracking merged into its own: when it may be
 * skipped, its tracking by event, its clicks, icons and the ad's companions.
 */
public class VASTCreative implements Serializable {
    private final int skipoffset;
    private final HashMap<TRACKING_EVENTS_TYPE, ArrayList<String>> trackings;
    private final VASTClicks videoClicks;
    private final ArrayList<VASTIcon> vastIcons;
    private final ArrayList<VASTCompanionAd> vastCompanionAds;

    public VASTCreative(int skipoffset, HashMap<TRACKING_EVENTS_TYPE, ArrayList<String>> trackings,
            VASTClicks videoClicks, ArrayList<VASTIcon> vastIcons,
            ArrayList<VASTCompanionAd> vastCompanionAds) {
        this.skipoffset = skipoffset;
        this.trackings = trackings;
        this.videoClicks = videoClicks;
        this.vastIcons = vastIcons;
        this.vastCompanionAds = vastCompanionAds;
    }

    /** Seconds of play after which the ad may be skipped; -1 when it may not. */
    public int getSkipoffset() {
        return skipoffset;
    }

    public HashMap<TRACKING_EVENTS_TYPE, ArrayList<String>> getTrackings() {
        return trackings;
    }

    public VASTClicks getVideoClicks() {
        return videoClicks;
    }

    /** The icons in document order, or null when the creative has none. */
    public ArrayList<VASTIcon> getVastIcons() {
        return vastIcons;
    }

    public ArrayList<VASTCompanionAd> getVastCompanionAds() {
        return vastCompanionAds;
    }
}
