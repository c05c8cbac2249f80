package com.welretia.cn.sub.video.vast.model;

/**
 * The linear creative's tracking events the player reports, named as in the VAST
 * {@code <Tracking event="...">} attribute.
 */
public enum TRACKING_EVENTS_TYPE {
    start, firstQuartile, midpoint, thirdQuartile, complete, pause, resume, skip
}
