package com.welretia.cn.sub.video.vast.model;

import java.io.Serializable;

/**
 * What a companion or an icon shows: its size and one of its HTML, IFrame or static (image URL)
 * resources.
 */
public abstract class VASTResource implements Serializable {
    private final Integer width;
    private final Integer height;
    private final String htmlValue;
    private final String iFrameValue;
    private final String staticValue;

    VASTResource(Integer width, Integer height, String htmlValue, String iFrameValue,
            String staticValue) {
        this.width = width;
        this.height = height;
        this.htmlValue = htmlValue;
        this.iFrameValue = iFrameValue;
        this.staticValue = staticValue;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public String getHtmlValue() {
        return htmlValue;
    }

    public String getiFrameValue() {
        return iFrameValue;
    }

    public String getStaticValue() {
        return staticValue;
    }
}
