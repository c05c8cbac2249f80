package com.welretia.cn.sub.video.vast;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.welretia.cn.sub.video.util.AdLogger;
import com.welretia.cn.sub.video.vast.activity.VASTAdActivity;
import com.welretia.cn.sub.video.vast.model.VASTModel;

import java.util.ArrayList;

/**
 * A caller's start of a VAST ad: loads the document at its URL off the UI thread and, once it is
 * read, opens {@link VASTAdActivity} with it. The player reports its pause, close and errors to
 * {@link #current}.
 */
public class AdPlaybackHolder {
    /** The holder whose ad was last started. */
    public static AdPlaybackHolder current;

    final Context context;
    volatile VASTModel vastAd;
    private final int orientation;
    private volatile int errorCode;
    private volatile boolean closed;

    /**
     * @param orientation an ActivityInfo.SCREEN_ORIENTATION_* value for the player;
     *                    SCREEN_ORIENTATION_UNSPECIFIED follows the device
     */
    public AdPlaybackHolder(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    /** Loads the VAST document at vastUrl off the UI thread; the player opens once it is read. */
    public void play(String vastUrl) {
        current = this;
        new Thread(new VastLoadTask(this, vastUrl), "vast-load").start();
    }

    /** Opens the player with the loaded ad on the UI thread. */
    static void onVastLoaded(final AdPlaybackHolder holder) {
        final ArrayList<VASTModel> models = new ArrayList<>();
        models.add(holder.vastAd);
        new Handler(Looper.getMainLooper()).post(() -> holder.context.startActivity(
                new Intent(holder.context, VASTAdActivity.class).putExtra("vastModels", models)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    }

    void onVastError(int code) {
        AdLogger.logInfo("VAST load failed: " + code);
        reportError(code);
    }

    /** The player has paused the ad for its click-through page. */
    public void pauseAd() {
        AdLogger.logInfo("ad paused for its click-through");
    }

    /** Whether the ad has played to its end (or been skipped) once already. */
    public boolean isCompleted() {
        return closed;
    }

    public void markClosed() {
        closed = true;
    }

    /** Drops the loaded ad once the player has closed. */
    public void release() {
        vastAd = null;
    }

    /** Records a load error (a VAST error code) or a playback error (a MediaPlayer what). */
    public void reportError(int code) {
        errorCode = code;
    }

    public int getOrientation() {
        return orientation;
    }

    /** The last error reported, 0 for none. */
    public int getErrorCode() {
        return errorCode;
    }
}
