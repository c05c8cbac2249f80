package com.zenvolio.games.g2048;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.belvilio.UnlockStorage;
import com.zenvolio.games.g2048.data.SharedStorage;
import com.zenvolio.games.g2048.data.TariffsStorage;
import com.zenvolio.games.g2048.screens.RatingFragment;
import com.zenvolio.games.g2048.unlock.PurchaseStorage;
import com.zenvolio.games.g2048.unlock.UnlockActivity;
import com.zenvolio.games.g2048.unlock.UnlockService;
import com.zenvolio.games.g2048.unlock.permissions.RequestPermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the whole app on the JVM through Robolectric. Each test starts with zero play time, no
 * purchase and a saved nickname, so the launcher takes the trial path and the nickname dialog
 * stays closed unless a test clears the name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This host has no Google Play services, so the analytics library's bind to it fails.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Zero time and no purchase make launch() go into the game. Tests that need a used-up
        // trial set the time after this.
        PurchaseStorage.getInstance(app).setTime(0);
        PurchaseStorage.getInstance(app).setPurchased(false);
        // A non-empty nickname keeps MainActivity from asking for one on start. The first-run test
        // clears it to get the dialog.
        SharedStorage.getInstance(app).setNickname("Neo");
    }

    private Activity launch() {
        // This is the same intent the launcher sends: ACTION_MAIN with CATEGORY_LAUNCHER, aimed
        // explicitly at UnlockActivity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, UnlockActivity.class);
        // setup() runs create, start, resume and visible, so whatever UnlockActivity starts in
        // those steps is already recorded on its shadow.
        return Robolectric.buildActivity(UnlockActivity.class, intent).setup().get();
    }

    @Test
    public void launcherStartsTimerAndGameWhileTrialLasts() {
        Activity unlock = launch();
        // The wait screen's first text stays as it is even after the timer and the game have been
        // started.
        assertEquals("Подождите...", text(unlock));
        Intent service = timerStart();
        assertEquals(app.getPackageName() + ".RUN_TIMER", service.getAction());
        Intent game = shadowOf(unlock).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        // Robolectric records started activities but never runs them, so the recorded intent is
        // built here by hand.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, game).setup().get();
        assertTrue(main.findViewById(R.id.game_button).isSelected());
        assertNotNull(main.findViewById(R.id.game_board));
    }

    @Test
    public void usedUpTrialStaysOnWaitScreenUnlessPurchased() {
        // A stored time of 60000 ends the trial, so the launcher starts neither the timer nor the
        // game.
        PurchaseStorage.getInstance(app).setTime(60000);
        Activity unlock = launch();
        assertNull(shadowOf(unlock).getNextStartedActivity());
        assertNull(timerStart());
        assertEquals("Подождите...", text(unlock));

        // A purchase outweighs the used-up time: the same stored time now leads into the game.
        PurchaseStorage.getInstance(app).setPurchased(true);
        assertEquals(MainActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeEndsTheTask() {
        // close() starts an activity with FLAG_ACTIVITY_CLEAR_TASK. UnlockActivity built from that
        // intent must finish at once and start nothing.
        UnlockActivity.close(app);
        Intent close = shadowOf(app).getNextStartedActivity();
        assertTrue((close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity activity = Robolectric.buildActivity(UnlockActivity.class, close).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playTimeCountsWhileResumedOnly() {
        // The timer adds the wall-clock time between its ticks, so this waits in real time.
        PurchaseStorage.getInstance(app).setTime(59000);
        Intent run = new Intent(app, UnlockService.class).setAction(app.getPackageName() + ".RUN_TIMER");
        // startCommand(0, 1) delivers RUN_TIMER with flags 0 and start id 1, as a real start
        // would.
        ServiceController<UnlockService> service = Robolectric.buildService(UnlockService.class, run).create().startCommand(0, 1);
        // Time counts only while the game is resumed. The pause below must freeze it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        tick(3);
        long counted = PurchaseStorage.getInstance(app).getTime();
        // Only growth is checked, because the amount added depends on real elapsed time.
        assertTrue("counted " + counted, counted > 59000);
        main.pause();
        tick(3);
        // While the game is paused the stored time must not move at all.
        assertEquals(counted, PurchaseStorage.getInstance(app).getTime());
        main.resume();
        // From 59000 the trial runs out after some seconds of resumed play. Up to 20 ticks leaves
        // room for a slow host.
        for (int i = 0; i < 20 && !UnlockService.isTimeExpected(app); i++) {
            tick(1);
        }
        assertTrue(UnlockService.isTimeExpected(app));
        service.destroy();
    }

    @Test
    public void firstRunAsksNicknameUntilOneIsSaved() {
        // An empty nickname is what makes MainActivity ask for one on start.
        SharedStorage.getInstance(app).setNickname("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment dialog = nicknameDialog(main);
        // On first run the dialog cannot be dismissed without a name.
        assertFalse(dialog.isCancelable());
        assertEquals(main.getString(R.string.enter_your_nickname), ((TextView) dialog.getDialog().findViewById(R.id.textView)).getText().toString());
        // Saving with the field still empty must keep the dialog open.
        dialog.getDialog().findViewById(R.id.save_button).performClick();
        assertTrue(dialog.getDialog().isShowing());
        ((EditText) dialog.getDialog().findViewById(R.id.player_nickname)).setText("Trinity");
        dialog.getDialog().findViewById(R.id.save_button).performClick();
        // The dismissal is a fragment transaction run by the main looper, so the looper must idle
        // before the fragment is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Trinity", SharedStorage.getInstance(app).getNickname());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("tag"));

        // A later change of name uses the same dialog, but it can be cancelled and it shows the
        // current name.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_nickname));
        dialog = nicknameDialog(main);
        assertTrue(dialog.isCancelable());
        assertEquals("Current nickname: Trinity", ((TextView) dialog.getDialog().findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void swipesOnTheBoardMoveTiles() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.ViewGroup board = main.findViewById(R.id.game_board);
        // Swipes go to the board's parent view. The tile count below shows that they reach the
        // game.
        View root = (View) board.getParent();
        // With two tiles on the board, a swipe left or the swipe right after it moves something.
        swipe(root, 400, 100);
        swipe(root, 100, 400);
        int tiles = 0;
        for (int i = 0; i < board.getChildCount(); i++) {
            // A cell with non-empty text holds a tile.
            tiles += ((TextView) board.getChildAt(i)).getText().length() > 0 ? 1 : 0;
        }
        assertTrue("tiles " + tiles, tiles >= 3);
    }

    /**
     * A down, one move at the midpoint and an up, 10 ms apart, all at y = 300. For example, 400 to
     * 100 is a 300 px swipe to the left.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void swipesScoreAndNewGameRestarts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long moves = 0;
        // move(0, ±1) moves left or right and move(±1, 0) moves up or down. The loop stops at the
        // first merge, and 40 rounds bound it if no merge comes.
        for (int i = 0; i < 40 && main.getGameController().getScore() == 0; i++) {
            moves += main.getGameController().move(0, i % 2 == 0 ? -1 : 1) ? 1 : 0;
            moves += main.getGameController().move(i % 2 == 0 ? -1 : 1, 0) ? 1 : 0;
        }
        assertTrue(main.getGameController().getScore() > 0);
        assertTrue(((TextView) main.findViewById(R.id.game_score)).getText().toString().startsWith("Score: " + main.getGameController().getScore()));
        // The best score is stored as soon as it is made, so storage equals the live score here.
        assertEquals(main.getGameController().getScore(), SharedStorage.getInstance(app).getScore());

        // Switching to the rating tab first checks that New game brings the game tab back.
        main.findViewById(R.id.rating_button).performClick();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_game));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.game_button).isSelected());
        assertEquals(0, main.getGameController().getScore());
        // A new game resets the current score, but the stored best stays.
        assertEquals("Score: 0 Best: " + SharedStorage.getInstance(app).getScore(), ((TextView) main.findViewById(R.id.game_score)).getText().toString());
    }

    @Test
    public void tabsSwitchAndChampionshipOpensInfo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab swap is a fragment transaction, so the looper must idle before the container is
        // checked.
        main.findViewById(R.id.rating_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RatingFragment);
        assertFalse(main.findViewById(R.id.game_button).isSelected());
        // The button only starts InfoActivity, which is checked through the shadow and not built.
        main.findViewById(R.id.button_championship_info).performClick();
        assertEquals(InfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.game_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.game_board));
    }

    @Test
    public void storesKeepWhatCallersPut() {
        // Tariffs are looked up by network-code string. Delta 0 demands the exact stored values.
        assertEquals(30.5, TariffsStorage.getInstance(app).findTariffByMNC("02"), 0);
        assertEquals(33.52, TariffsStorage.getInstance(app).findTariffByMNC("77"), 0);

        PurchaseStorage purchases = PurchaseStorage.getInstance(app);
        // Ads are due on every second count: the second add reports the need and resets the count
        // to 0.
        purchases.clearCountShow();
        purchases.addCountShow();
        assertFalse(purchases.isNeedShowAds());
        purchases.addCountShow();
        assertTrue(purchases.isNeedShowAds());
        assertEquals(0, purchases.getCountShow());
        purchases.savePurchaseExternalStorage("123456");
        assertEquals("123456", purchases.readPurchaseExternalStorage());

        UnlockStorage.getInstance(app).setTime(42);
        // A separately built instance must see the time written through getInstance.
        assertEquals(42, new UnlockStorage(app).getTime());

        assertFalse(RequestPermissions.hasRequestedPermission(app));
        // Any result for REQUEST_PERMISSION_ALL, even one with no permissions, marks the request
        // as made.
        RequestPermissions.onRequestPermissionsResult(Robolectric.buildActivity(InfoActivity.class).get(), RequestPermissions.REQUEST_PERMISSION_ALL, new String[0], new int[0]);
        assertTrue(RequestPermissions.hasRequestedPermission(app));
    }

    /** The analytics library starts services of its own; this finds the play-time timer's start. */
    private Intent timerStart() {
        // Intents without a component are skipped. The timer is matched by its class name.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(UnlockService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static DialogFragment nicknameDialog(MainActivity main) {
        // Showing a DialogFragment commits a transaction, so the looper must idle before the
        // lookup by its "tag".
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tag");
    }

    /**
     * Each step runs main-looper work due within the next second, then sleeps 300 ms so some real
     * time lies between the timer's ticks.
     */
    private static void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String text(Activity activity) {
        return firstText(activity.getWindow().getDecorView());
    }

    /**
     * Searches depth first and returns the first TextView's text, even when it is empty. It
     * returns null when the tree holds no TextView.
     */
    private static String firstText(android.view.View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((android.view.ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
