package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.welretia.cn.sub.video.vast.AdPlaybackHolder;
import com.welretia.cn.sub.video.vast.activity.VASTAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import stubs.VastStub;

/**
 * Plays the VAST stand-in's ad, reached through its wrapper, as a caller would and prints what the
 * stand-in tracked. Robolectric's VideoView plays no media, so the run moves the video itself.
 */
@RunWith(RobolectricTestRunner.class)
public class VastExample {

    @Test
    public void playTheStandInAd() throws Exception {
        VastStub stub = VastStub.start(0);
        String url = stub.url("/vast/wrapper.xml");
        System.out.println("VAST ad: " + url);
        AdPlaybackHolder holder = new AdPlaybackHolder(RuntimeEnvironment.getApplication(),
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        holder.play(url);
        Intent player = null;
        // Polls at most 100 times at 50 ms, about 5 s. It stops early once the player Activity is
        // started or the holder reports a nonzero error code.
        for (int i = 0; i < 100 && player == null && holder.getErrorCode() == 0; i++) {
            Thread.sleep(50);
            // Runs the tasks posted to the main looper so far, which Robolectric doesn't run on
            // its own here.
            shadowOf(Looper.getMainLooper()).idle();
            player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // No player came up: report the error code and end without playing.
        if (player == null) {
            System.out.println("not loaded, error " + holder.getErrorCode());
            stub.stop();
            return;
        }
        VASTAdActivity activity = Robolectric.buildActivity(VASTAdActivity.class, player).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        VideoView video = (VideoView) root.getChildAt(0);
        ShadowVideoView shadow = shadowOf(video);
        System.out.println("playing " + shadow.getVideoPath());
        // DURATION counts seconds; the shadow takes milliseconds.
        shadow.setDuration(VastStub.DURATION * 1000);
        // The shadow prepares no media, so onPrepared is called by hand with no MediaPlayer.
        shadow.getOnPreparedListener().onPrepared(null);
        // Seeks to seconds 1, 3, 5, … below DURATION. The pause and idle let the Activity update
        // the skip control before it is read.
        for (int second = 1; second < VastStub.DURATION; second += 2) {
            video.seekTo(second * 1000);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(second + " s, skip control: "
                    + ((TextView) activity.findViewById(10002)).getText().toString().replace('\n', ' '));
        }
        // Completion is also signalled by hand, since no playback reaches the end.
        shadow.getOnCompletionListener().onCompletion(null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("at the end: " + ((TextView) activity.findViewById(10002)).getText());
        System.out.println("tracked by the stand-in:");
        for (String hit : stub.hits()) {
            System.out.println("  " + hit);
        }
        stub.stop();
    }
}
