package com.welretia.cn.sub.video.vast.model;

/**
 * An icon of the linear creative: where it sits ("left"/"right", "top"/"bottom") and its clicks.
 */
public class VASTIcon extends VASTResource {
    private final String xPosition;
    private final String yPosition;
    private final VASTClicks iconClicks;

    public VASTIcon(Integer width, Integer height, String xPosition, String yPosition,
            String htmlValue, String iFrameValue, String staticValue, VASTClicks iconClicks) {
        super(width, height, htmlValue, iFrameValue, staticValue);
        this.xPosition = xPosition;
        this.yPosition = yPosition;
        this.iconClicks = iconClicks;
    }

    public String getXPosition() {
        return xPosition;
    }

    public String getYPosition() {
        return yPosition;
    }

    public VASTClicks getIconClicks() {
        return iconClicks;
    }
}
