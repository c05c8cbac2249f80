package com.welretia.cn.sub.video.vast;

import com.welretia.cn.sub.video.util.AdRequestContext;
import com.welretia.cn.sub.video.vast.parser.VastParser;

/**
 * @brief VAST 标签加载任务
 */
final class VastLoadTask implements Runnable {

    private AdPlaybackHolder controller;
    private String vastUrl;

    /**
     * Runs off the UI thread; the parser is given the URL string and its result is written back
     * into the holder.
     */
    VastLoadTask(AdPlaybackHolder adPlaybackHolder, String vastStr) {
        controller = adPlaybackHolder;
        vastUrl = vastStr;
    }

    @Override
    public final void run() {
        AdRequestContext context = new AdRequestContext(controller.context);
        VastParser vastParser = new VastParser(context);
        // Zero means success; any other value is passed to onVastError unchanged.
        final int errorCode = vastParser.parse(vastUrl);
        if (errorCode == 0) {
            // Set the ad before notifying, so the loaded callback reads a filled vastAd.
            controller.vastAd = vastParser.getAd();
            AdPlaybackHolder.onVastLoaded(controller);
        } else {
            controller.onVastError(errorCode);
        }
    }
}
