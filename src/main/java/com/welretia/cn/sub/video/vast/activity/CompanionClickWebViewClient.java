package com.welretia.cn.sub.video.vast.activity;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welretia.cn.sub.video.util.AdLogger;
import com.welretia.cn.sub.video.vast.model.VASTCompanionAd;

import java.util.List;

/**
 * Treats a URL load in the companion WebView as a companion click only while the companion view
 * reports a touch.
 */
final class CompanionClickWebViewClient extends WebViewClient {
	private VASTAdActivity activity;

	private VASTCompanionAd companionAd;

	CompanionClickWebViewClient(VASTAdActivity adActivity, VASTCompanionAd vastCompanionAd) {
		activity = adActivity;
		companionAd = vastCompanionAd;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.i("touch", "istouched=" + activity.companionView.isTouched());
		// Loads that happen without a touch, such as the first page load, are not counted as
		// clicks.
		if (activity.companionView.isTouched()) {
			String clickThrough = companionAd
					.getCompanionClicks().getClickThrough();
			AdLogger.logInfo("clickThrough url: " + clickThrough);

			List clickTracking = companionAd
					.getCompanionClicks().getClickTracking();
			// The centre of the companion view in its parent's coordinates, e.g. left 0 and right
			// 480 give x 240.
			int y = (activity.companionView.getBottom() + activity.companionView.getTop()) / 2;
			int x = (activity.companionView.getRight() + activity.companionView.getLeft()) / 2;
			activity.handleClick(clickThrough, clickTracking, x, y);
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
}
