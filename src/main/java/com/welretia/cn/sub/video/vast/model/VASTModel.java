package com.welretia.cn.sub.video.vast.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One VAST ad ready to play: the InLine ad with the impression and error URLs of every Wrapper
 * that led to it, its linear creative and the media file picked for it.
 */
public class VASTModel implements Serializable {
    private final ArrayList<String> impressions;
    private final ArrayList<String> errorUrl;
    private final VASTCreative creative;
    private final String pickedMediaFileURL;
    private final int videoWidth;
    private final int videoHeight;

    public VASTModel(ArrayList<String> impressions, ArrayList<String> errorUrl,
            VASTCreative creative, String pickedMediaFileURL, int videoWidth, int videoHeight) {
        this.impressions = impressions;
        this.errorUrl = errorUrl;
        this.creative = creative;
        this.pickedMediaFileURL = pickedMediaFileURL;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public ArrayList<String> getImpressions() {
        return impressions;
    }

    public ArrayList<String> getErrorUrl() {
        return errorUrl;
    }

    public VASTCreative getAppropriateCreative() {
        return creative;
    }

    /** The first companion of the ad, or null when it has none. */
    public VASTCompanionAd getAppropriateCompanionAd() {
        ArrayList<VASTCompanionAd> companions = creative.getVastCompanionAds();
        return companions.isEmpty() ? null : companions.get(0);
    }

    public String getPickedMediaFileURL() {
        return pickedMediaFileURL;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
