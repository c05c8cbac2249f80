package com.welretia.cn.sub.video.vast.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.welretia.cn.sub.video.AdviewWebView;
import com.welretia.cn.sub.video.vast.AdPlaybackHolder;
import com.welretia.cn.sub.video.vast.model.VASTCompanionAd;
import com.welretia.cn.sub.video.vast.model.VASTCreative;
import com.welretia.cn.sub.video.vast.model.VASTIcon;
import com.welretia.cn.sub.video.vast.model.VASTModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import stubs.VastStub;

/** The VAST player as a caller starts it, against the VAST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VastPlayerTest {
    private VastStub stub;
    private AdPlaybackHolder holder;
    private ActivityController<VASTAdActivity> controller;
    private VASTAdActivity activity;
    private ShadowVideoView video;

    @Before
    public void setUp() throws Exception {
        stub = VastStub.start(0);
        // The holder's static current would otherwise carry over from an earlier test.
        AdPlaybackHolder.current = null;
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // Stopped so the quartile timer does not keep posting after the test.
            activity.stopQuartileTimer();
        }
        stub.stop();
    }

    /** Runs UI work until cond holds, for at most 5 s. */
    private static void await(String what, BooleanSupplier cond) throws InterruptedException {
        // 100 tries of 50 ms make the 5 s limit.
        for (int i = 0; i < 100; i++) {
            // Main-looper work runs before each check; the sleep leaves time for the stub's
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail(what);
    }

    private int hits(String hit) {
        return Collections.frequency(stub.hits(), hit);
    }

    private void awaitHits(String hit, int count) throws InterruptedException {
        await(hit + " x" + count + " in " + stub.hits(), () -> hits(hit) >= count);
    }

    /** Has a holder load path; returns the player it opened, or null when it reported an error. */
    private Intent load(String path) throws InterruptedException {
        holder = new AdPlaybackHolder(RuntimeEnvironment.getApplication(),
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        holder.play(stub.url(path));
        Intent[] started = new Intent[1];
        // A non-zero error code ends the wait with nothing started, so errors return null.
        await("player opened", () -> holder.getErrorCode() != 0 || (started[0] =
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Loads path, opens the player with what the holder started, and prepares a 20 s video. */
    private void play(String path) throws InterruptedException {
        play(load(path));
    }

    private void play(Intent intent) {
        controller = Robolectric.buildActivity(VASTAdActivity.class, intent).setup();
        activity = controller.get();
        video = shadowOf(activity.videoView);
        // Robolectric's VideoView never prepares by itself; the duration and the prepared callback
        // are given by hand.
        video.setDuration(VastStub.DURATION * 1000);
        video.getOnPreparedListener().onPrepared(null);
    }

    private String label() {
        return ((TextView) activity.findViewById(10002)).getText().toString();
    }

    @Test
    public void wrapperChainIsLoadedAndOpensThePlayer() throws Exception {
        Intent intent = load("/vast/wrapper.xml");
        assertEquals(VASTAdActivity.class.getName(), intent.getComponent().getClassName());
        VASTModel ad = (VASTModel) ((ArrayList) intent.getSerializableExtra("vastModels")).get(0);
        // Wrapper and inline impressions end up merged into one model, the wrapper's first.
        assertEquals(List.of(stub.url("/track?ad=wrapper&e=impression"),
                stub.url("/track?ad=inline&e=impression")), ad.getImpressions());
        controller = Robolectric.buildActivity(VASTAdActivity.class, intent).setup();
        activity = controller.get();
        assertEquals(stub.url("/media/ad.mp4"), shadowOf(activity.videoView).getVideoPath());
        assertEquals("播放5秒后\n跳过视频", label());
    }

    @Test
    public void badUrlOrDocumentReportsErrorAndOpensNothing() throws Exception {
        String[][] cases = {{"/nothing.xml", "301"}, {"/media/ad.mp4", "100"},
                {"/vast/none.xml", "303"}, {"/vast/wrapper.xml?next=wrapper", "302"},
                {"/vast/inline.xml?skipoffset=5", "100"}};
        for (String[] c : cases) {
            // Each bad source must open nothing and leave its VAST error code in the holder.
            assertNull(c[0], load(c[0]));
            assertEquals(c[0], Integer.parseInt(c[1]), holder.getErrorCode());
        }
    }

    @Test
    public void playbackTracksImpressionsQuartilesPauseResumeAndComplete() throws Exception {
        play("/vast/wrapper.xml");
        awaitHits("inline impression", 1);
        awaitHits("wrapper impression", 1);
        activity.videoView.seekTo(1000);
        awaitHits("inline start", 1);
        awaitHits("wrapper start", 1);
        // 1000 ms of a 20 s video is 5 %, short of the first quartile at 5000 ms; the wait would
        // let a wrongly early quartile show.
        Thread.sleep(600);
        assertEquals(0, hits("inline firstQuartile"));

        // Stop and restart must report pause and resume, and the video is prepared again after the
        // restart.
        controller.pause().stop();
        awaitHits("inline pause", 1);
        controller.restart().resume();
        video.getOnPreparedListener().onPrepared(null);
        awaitHits("inline resume", 1);

        // 16000 ms is 80 %, past the third quartile at 15000 ms; the passed first quartile and
        // midpoint must be sent too.
        activity.videoView.seekTo(16000);
        awaitHits("inline thirdQuartile", 1);
        assertTrue(stub.hits().toString(), stub.hits().containsAll(
                List.of("inline firstQuartile", "inline midpoint")));
        video.getOnCompletionListener().onCompletion(null);
        awaitHits("inline complete", 1);
        awaitHits("wrapper complete", 1);
        // Pausing and resuming must not count the impression again.
        assertEquals(1, hits("inline impression"));
    }

    @Test
    public void adsInSequenceEachTrackQuartilesAndComplete() throws Exception {
        Intent intent = load("/vast/inline.xml");
        ArrayList ads = (ArrayList) intent.getSerializableExtra("vastModels");
        // The same model added twice makes three ads played in sequence, so every count rises by
        // one per ad.
        ads.add(ads.get(0));
        ads.add(ads.get(0));
        play(intent);
        for (int ad = 1; ad <= 3; ad++) {
            // 10000 ms is the midpoint of the 20 s video.
            activity.videoView.seekTo(10000);
            awaitHits("inline start", ad);
            awaitHits("inline midpoint", ad);
            video.getOnCompletionListener().onCompletion(null);
            awaitHits("inline complete", ad);
            // Each following ad needs its own prepared callback.
            video.getOnPreparedListener().onPrepared(null);
        }
    }

    @Test
    public void secureIframeCompanionAndIconLoadAsPages() throws Exception {
        Intent intent = load("/vast/inline.xml");
        VASTCreative creative = ((VASTModel) ((ArrayList) intent.getSerializableExtra("vastModels"))
                .get(0)).getAppropriateCreative();
        String page = "https://ads.example/companion", icon = "https://ads.example/icon";
        // HTTPS page URLs replace the companion and icon resources; Robolectric's WebView only
        // records the load.
        creative.getVastCompanionAds().set(0, new VASTCompanionAd(300, 60, null, page, null,
                creative.getVastCompanionAds().get(0).getCompanionClicks()));
        creative.getVastIcons().set(0, new VASTIcon(60, 20, "left", "top", null, icon, null,
                creative.getVastIcons().get(0).getIconClicks()));
        play(intent);
        assertEquals(page, shadowOf(activity.companionView).getLastLoadedUrl());
        assertEquals(icon, shadowOf(activity.iconView).getLastLoadedUrl());
    }

    @Test
    public void skipCountsDownThenSkipsAndCloses() throws Exception {
        play("/vast/inline.xml");
        View skip = activity.findViewById(10001);
        // With the 5 s offset, 2300 ms leaves 2.7 s, shown rounded up as 3.
        activity.videoView.seekTo(2300);
        await("countdown", () -> label().equals("播放3秒后\n跳过视频"));
        // A click during the countdown must neither skip nor track.
        skip.performClick();
        activity.videoView.seekTo(5000);
        await("skip offered", () -> label().equals("跳过视频"));
        assertEquals(0, hits("inline skip"));
        // The first click after the offset skips and tracks; the next one closes.
        skip.performClick();
        awaitHits("inline skip", 1);
        assertEquals("关闭页面", label());
        assertFalse(activity.isFinishing());
        skip.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noSkipOffsetHidesSkip() throws Exception {
        play("/vast/inline.xml?skip=0");
        activity.videoView.seekTo(10000);
        awaitHits("inline midpoint", 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(10001).getVisibility());
    }

    @Test
    public void clicksTrackAndOpenTheClickThrough() throws Exception {
        play("/vast/wrapper.xml");
        WebView companion = activity.companionView;
        String page = stub.url("/landing?ad=companion");
        shadowOf(companion).getWebViewClient().shouldOverrideUrlLoading(companion, page);
        // A page load with no preceding touch must start nothing.
        assertNull("a load without a touch is no click", shadowOf(activity).getNextStartedActivity());
        View[] views = {activity.videoView, companion, activity.iconView};
        String[] names = {"video", "companion", "icon"};
        String[] tracked = {"inline click area=0", "inline companionClick", "inline iconClick"};
        for (int i = 0; i < views.length; i++) {
            int before = hits(tracked[i]);
            // A down and up at one point make one tap, which must start exactly one landing
            // screen.
            views[i].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            views[i].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(AdviewWebView.class.getName(), intent.getComponent().getClassName());
            assertEquals(stub.url("/landing?ad=" + names[i]), intent.getStringExtra("adview_url"));
            assertNull("one screen a tap", shadowOf(activity).getNextStartedActivity());
            awaitHits(tracked[i], before + 1);
        }
        awaitHits("wrapper click", 1);
        assertEquals(List.of(1, 1), List.of(hits("inline companionClick"), hits("inline iconClick")));
        // After the companion has been touched, a load inside it opens the landing page.
        shadowOf(companion).getWebViewClient().shouldOverrideUrlLoading(companion, page);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getStringExtra("adview_url"));
        AdviewWebView landing = Robolectric.buildActivity(AdviewWebView.class,
                new Intent().putExtra("adview_url", page)).setup().get();
        ViewGroup content = landing.findViewById(android.R.id.content);
        // The landing WebView is the first child of the content view.
        assertEquals(page, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void playbackErrorSendsErrorUrlsAndCloses() throws Exception {
        play("/vast/wrapper.xml");
        // The error listener must report the error as handled.
        assertTrue(video.getOnErrorListener().onError(null, 100, 0));
        awaitHits("inline error", 1);
        awaitHits("wrapper error", 1);
        assertEquals(100, holder.getErrorCode());
        assertTrue(activity.isFinishing());
    }
}
