package examples;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.ListView;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.R;
import com.zenvolio.games.g2048.unlock.UnlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import stubs.ScoringStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would: UnlockActivity, then each activity and service it starts.
 * Prints each screen's visible text and saves it as target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // This host has no Google Play services: the analytics library's bind to it fails, as on
        // such a phone.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), UnlockActivity.class);
        // The rating tab reaches the scoring stand-in as its HTTP proxy.
        ScoringStub scoring = ScoringStub.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(scoring.port()));
        Activity activity = Robolectric.buildActivity(UnlockActivity.class, intent).setup().get();
        int screen = 1;
        // Follows the chain of started activities until one starts nothing. last keeps the final
        // activity for the rating tab step.
        for (Activity last = null; activity != null; screen++) {
            last = activity;
            // The looper idles first so that posted work, such as a dialog, shows before the
            // capture.
            shadowOf(Looper.getMainLooper()).idle();
            show(activity, screen);
            Intent service;
            // Drains every service started so far and runs only the app's own. Others, such as the
            // analytics library's, are skipped.
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service.getComponent() == null || !service.getComponent().getClassName().startsWith("com.zenvolio")) {
                    continue;
                }
                System.out.println("service started: " + service.getComponent().getClassName());
                // Robolectric only records service starts, so each one is built and given a single
                // start command here.
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The next activity is built and set up the same way. A null intent ends the loop.
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // When the chain ends in MainActivity, the rating tab is opened too, with up to about
            // 5 s (100 × 50 ms) to wait for its list.
            if (activity == null && last instanceof MainActivity) {
                System.out.println("-- rating tab");
                last.findViewById(R.id.rating_button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                for (int i = 0; i < 100 && ((ListView) last.findViewById(R.id.list_view)).getAdapter() == null; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // The prefix ++ gives the rating capture its own file number.
                show(last, ++screen);
            }
        }
        scoring.stop();
    }

    private static void show(Activity activity, int screen) throws Exception {
        System.out.println("== " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root);
        // The latest dialog may belong to an earlier screen, so only one still showing is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView());
        }
        // Real pixels need the NATIVE graphics mode set on the class. The size comes from the
        // laid-out root, and a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. Without a target directory,
        // FileOutputStream throws.
        String file = "target/screen-" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private static void print(View view) {
        // Hidden views and everything under them are skipped. Empty TextViews print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
