package com.welretia.cn.sub.video.util;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView for a companion or icon that remembers whether the user has touched it, so a page load
 * can be told apart from a click.
 */
public class AdHtmlView extends WebView {
    private boolean touched;

    public AdHtmlView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touched = true;
        return super.onTouchEvent(event);
    }

    public boolean isTouched() {
        return touched;
    }
}
