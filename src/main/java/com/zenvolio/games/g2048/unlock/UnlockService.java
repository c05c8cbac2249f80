/*
 * Background service that measures how long the app is used during the trial and stores the
 * running total in PurchaseStorage. On creation it loads the stored total, sets up a Timer with a
 * 1000 ms interval on its own handler thread, and passes the remaining trial time as the timeout.
 * It also registers for activity lifecycle callbacks, so the timer runs while an activity is
 * resumed and stops on pause. The service stops when the game's main activity is destroyed, or
 * when the timer completes with no purchase recorded.
 */
package com.zenvolio.games.g2048.unlock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.belvaren.monetize.util.Timer;
import com.yandex.metrica.YandexMetrica;

@TargetApi(14)
public class UnlockService
        extends Service
        implements Application.ActivityLifecycleCallbacks
        , Timer.TimerListener {

    private static final String ACTION_RUN_TIMER = "RUN_TIMER";
    private static final String TAG = UnlockService.class.getName();
    private static final long DELAY = 1000;
    /**
     * Elapsed trial time loaded from storage when the service is created. onTimer adds to this
     * base, not to the latest stored value.
     */
    private long currTimeMillis;
    private Timer timer;
    /**
     * Records whether timer.run() has been called without a later stop, so run and stop are not
     * repeated.
     */
    private boolean timerIsRunning;

    //////////////////////////////////////////////////////////////////// SERVICE INTERFACE

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //////////////////////////////////////////////////////////////////// STATIC METHODS
    public static String getAction(Context context, String action) {
        return context.getPackageName() + "." + action;
    }

    //////////////////////////////////////////////////////////////////// LIFECYCLE
    @Override
    public void onCreate() {
        Log.d(TAG, "on service created.");
        PurchaseStorage unlock = PurchaseStorage.getInstance(getApplicationContext());
        currTimeMillis = unlock.getTime();

        HandlerThread thread = new HandlerThread(TAG + ".thread");
        thread.start();
        Handler handler = new Handler(thread.getLooper());

        timer = new Timer(handler);
        timer.setIntervalMillis(DELAY);
        timer.setTimeoutMillis(getTimeoutMillis(unlock));
        timer.addTimerListener(this);

        getApplication().registerActivityLifecycleCallbacks(this);

        super.onCreate();
    }

    /**
     * Remaining trial time: the configured length minus the stored elapsed time, or -1 once none
     * is left. A 60000 trial with 45000 used gives 15000. With 60000 used the difference is 0 and
     * the result is -1.
     */
    private long getTimeoutMillis(PurchaseStorage unlock) {
        long expectedTimeMillis = Configuration.getInstance(this).getTrialTimeMillis();
        long test = expectedTimeMillis - currTimeMillis;
        Log.d(TAG, "timeout millis=" + test);

        // trial time is not used up yet
        if (test > 0) {
            return expectedTimeMillis - unlock.getTime();
        } else {
            return -1;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "on service destroy.");

        timer.removeTimerListener(this);
        getApplication().unregisterActivityLifecycleCallbacks(this);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = getAction(getApplicationContext(), ACTION_RUN_TIMER);
        if (intent.getAction().equals(action)) {
            // A second run request is ignored while the timer is already running.
            if (timerIsRunning == false) {
                timer.run();
                timerIsRunning = true;
            }
        }

        return Service.START_NOT_STICKY;
    }

    //////////////////////////////////////////////////////////////////// : methods
    public static void runTimer(Context context) {
        Log.d(TAG, "run timer");
        Intent intent = new Intent(context, UnlockService.class);
        intent.setAction(getAction(context, ACTION_RUN_TIMER));
        context.startService(intent);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "activity created " + activity.getComponentName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "activity destroyed " + activity.getComponentName());

        // Only the end of the game's main activity stops the timer and the service. Other
        // activities closing have no effect here.
        String className = "com.zenvolio.games.g2048.MainActivity";
        if (className.equals(activity.getClass().getName())) {
            timerIsRunning = false;
            
            timer.stop();
            stopSelf();
            Log.d(TAG, "stop");
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.e("service", "Resumed");

        // Any activity of the application resuming restarts the timer, and any activity pausing
        // stops it, so only foreground time is counted.
        if (timerIsRunning == false) {
            timer.run();
            timerIsRunning = true;
            Log.d("service", "run timer");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.e("service", "Paused");
        if (timerIsRunning == true) {
            timer.stop();
            timerIsRunning = false;
            Log.d("service", "stop timer");
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onTimer(long millis, boolean isComplete) {
        PurchaseStorage unlock = PurchaseStorage.getInstance(getApplicationContext());
        // Stores the base from service creation plus the reported millis. For example, a base of
        // 45000 plus 5000 stores 50000.
        long l = currTimeMillis + millis;
        unlock.setTime(l);
        // On completion, the timer and service stop only if no purchase is recorded. With a
        // purchase recorded, neither is stopped here.
        if (isComplete) {

            if (!PurchaseStorage.getInstance(getApplicationContext()).isPurchased()) {
                timer.stop();
                stopSelf();
            }
        }
    }

    /**
     * True once the stored elapsed time is at least the trial length. With the manifest entry
     * missing, the length is negative, so even a stored 0 returns true.
     */
    public static boolean isTimeExpected(Context context) {
        Log.e(TAG, "isTimeExpected");
        PurchaseStorage storage = PurchaseStorage.getInstance(context);

        long expectedTime = Configuration.getInstance(context).getTrialTimeMillis();
        boolean result = false;

        if (storage.getTime() >= expectedTime) {
            result = true;
        }

        return result;
    }

    public static void startGameActivity(Context context) {
        Log.d(TAG, "try to start game...");
        if (!PurchaseStorage.getInstance(context).isPurchased()) {
        }
        String eventName = "Open game:Game 2048";
        Log.e(TAG, eventName);
        YandexMetrica.reportEvent(eventName);
        try {
            // The game activity is loaded by name through the class loader. If the class is
            // missing, the failure is only logged and nothing starts.
            String className = "com.zenvolio.games.g2048.MainActivity";
            Class<?> gameActivityClass = context
                    .getApplicationContext()
                    .getClassLoader()
                    .loadClass(className);
            Log.d(TAG, "success.");
            Intent intent = new Intent(context, gameActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            Log.d(TAG, "fail." + e1.getMessage());
        }
    }
}
