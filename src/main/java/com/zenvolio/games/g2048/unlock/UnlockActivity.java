/*
 * Entry screen that gates the game behind the trial. On creation it reads the analytics key,
 * builds a root view and activates YandexMetrica. It then either closes itself or decides what to
 * launch. Once the trial time has run out, the game starts only if a purchase is recorded.
 * Otherwise the trial timer service is started and the game is launched. close() relaunches this
 * activity with a flag that makes it finish at once.
 */
package com.zenvolio.games.g2048.unlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.yandex.metrica.YandexMetrica;

public class UnlockActivity extends Activity {

    public final static int ID_ROOT_VIEW = 22999887;
    /**
     * close activity
     */
    public static final String EXTRA_CLOSE_ACTIVITY = UnlockActivity.class.getName() + ".EXTRA_CLOSE_ACTIVITY";
    /**
     * start mini-game successfully
     */
    public static final int CODE_START_GAME = 1001;


    private static final String TAG = UnlockActivity.class.getName();

    //////////////////////////////////////////////////////////////////// LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        String gaId = Configuration.getInstance(this).getGaId();
        // Failures while building the root view are logged and ignored, so startup continues.
        try {
            Utils.createRootView(this);
            Log.d(TAG, "createRootView");
        } catch (Exception e) {
            Log.d(TAG, "createRootView exp");
            e.printStackTrace();
        }

        // Analytics is activated on every creation, including the short-lived one started by
        // close().
        YandexMetrica.activate(getApplicationContext(), gaId);
        YandexMetrica.enableActivityAutoTracking(getApplication());
        Log.d(TAG, "YandexMetrica.activate");
        YandexMetrica.reportAppOpen(TAG);

        Intent intent = getIntent();
        boolean needClose = intent.getBooleanExtra(EXTRA_CLOSE_ACTIVITY, false);
        // Only close() sets this extra. The extra is removed and the activity finishes before init
        // runs. If the removal throws, finish is still called, but init runs as well.
        if (needClose) {
            Log.d(TAG, "close");
            try {
                getIntent().removeExtra(UnlockActivity.EXTRA_CLOSE_ACTIVITY);
                finish();
                return;
            } catch (Exception e) {
                Log.d(TAG, "EXTRA_CLOSE_ACTIVITY exp");
                e.printStackTrace();
                finish();
            }
        }

        init();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////// : methods
    public void init() {
        Log.d(TAG, "init");
        Log.d(TAG, "mainLogic");
        mainLogic();
    }

    public void mainLogic() {
        // True once the stored elapsed time reaches the configured trial length. If it is true and
        // nothing is purchased, no game starts and this activity stays open.
        if (UnlockService.isTimeExpected(getApplicationContext())) {
            Log.d(TAG, "start payment.");
            PurchaseStorage purchases = PurchaseStorage.getInstance(getApplicationContext());

            if (purchases.isPurchased()) {
                //not need to pay!
                Log.d(TAG, "purchase completed.");
                UnlockService.startGameActivity(getApplicationContext());
            }
        } else {
            // Starts the service that counts trial time before the game opens.
            UnlockService.runTimer(getApplicationContext());
            UnlockService.startGameActivity(getApplicationContext());

        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static void close(Context context) {
        Log.e(TAG, "close");
        try {
            Intent intent = new Intent(context, UnlockActivity.class);
            intent.putExtra(EXTRA_CLOSE_ACTIVITY, true);
            // NEW_TASK allows starting from a non-activity context. CLEAR_TASK removes the
            // activities already in the task, so the relaunched activity finishes and leaves it
            // empty.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
