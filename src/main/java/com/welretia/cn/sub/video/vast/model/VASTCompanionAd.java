package com.welretia.cn.sub.video.vast.model;

/**
 * A companion banner shown over the video, with its clicks and creativeView tracking.
 */
public class VASTCompanionAd extends VASTResource {
    private final VASTClicks companionClicks;

    public VASTCompanionAd(Integer width, Integer height, String htmlValue, String iFrameValue,
            String staticValue, VASTClicks companionClicks) {
        super(width, height, htmlValue, iFrameValue, staticValue);
        this.companionClicks = companionClicks;
    }

    public VASTClicks getCompanionClicks() {
        return companionClicks;
    }
}
