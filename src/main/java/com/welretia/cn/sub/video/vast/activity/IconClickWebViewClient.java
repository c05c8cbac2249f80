package com.welretia.cn.sub.video.vast.activity;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welretia.cn.sub.video.util.AdLogger;
import com.welretia.cn.sub.video.vast.model.VASTIcon;

import java.util.List;

/**
 * Treats a URL load in the icon WebView as an icon click only while the icon view reports a touch.
 */
final class IconClickWebViewClient extends WebViewClient {
	private VASTAdActivity activity;

	private VASTIcon icon;

	IconClickWebViewClient(VASTAdActivity adActivity, VASTIcon vastIcon) {
		activity = adActivity;
		icon = vastIcon;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.i("touch", "istouched=" + activity.iconView.isTouched());
		// Loads that happen without a touch are not counted as clicks and reach no tracking.
		if (activity.iconView.isTouched()) {
			String clickThrough = icon
					.getIconClicks().getClickThrough();
			AdLogger.logInfo("clickThrough url: " + clickThrough);

			List clickTracking = icon
					.getIconClicks().getClickTracking();
			// The centre of the icon view in its parent's coordinates, e.g. top 100 and bottom 300
			// give y 200.
			int y = (activity.iconView.getBottom() + activity.iconView.getTop()) / 2;
			int x = (activity.iconView.getRight() + activity.iconView.getLeft()) / 2;

			activity.handleClick(clickThrough,
					clickTracking, x, y);
		}
		// The base client decides whether the WebView itself goes on to load the URL.
		return super.shouldOverrideUrlLoading(view, url);
	}
}
