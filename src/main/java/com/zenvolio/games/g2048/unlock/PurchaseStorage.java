/*
 * Persists trial and purchase state: elapsed trial time, a purchased flag and an ad counter in a
 * private preferences file, plus a Base64-encoded text file on external storage. getInstance
 * lazily creates one shared object from the application context. addCountShow raises the ad
 * counter, and isNeedShowAds resets it once it reaches the threshold.
 */
package com.zenvolio.games.g2048.unlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

public class PurchaseStorage {
    private final static String TAG = PurchaseStorage.class.getName();

    private static PurchaseStorage purchaseStorage;
    /**
     * Threshold for isNeedShowAds: once the counter is at 2 or more, the next check returns true
     * and resets it to 0.
     */
    public final int NEED_SHOW_ADS = 2;

    public static PurchaseStorage getInstance(Context context) {
        if (purchaseStorage == null) {
            purchaseStorage = new PurchaseStorage(context.getApplicationContext());
        }
        return purchaseStorage;
    }

    private SharedPreferences preferences;
    private static final String KEY_PURCHASED = "purchase";
    private static final String KEY_COUNT_SHOW = "count";
    private static final String KEY_TIME = "time";

    private static final String PATH_PURCHASE = "/i-free_purchase";
    private static final String FILE_NAME_PURCHASE = "purchase_history.ph";

    public PurchaseStorage(Context context) {
        // The file name derives from the class's full name, so every instance reads and writes the
        // same preferences.
        preferences = context.getSharedPreferences(PurchaseStorage.class.getName() + "_sp", Context.MODE_PRIVATE);
    }

    public void setTime(long value) {
        preferences.edit().putLong(KEY_TIME, value).apply();
    }

    public long getTime() {
        return preferences.getLong(KEY_TIME, 0);
    }

    public void setPurchased(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_PURCHASED, value);
        editor.apply();
    }

    /////////////////////////////////////////////////////////////EXTERNET STORAGE
    private File openExternalFile(boolean rewrite) {
        // mkdirs returns false when the directory already exists, as well as when creation fails.
        String root = Environment.getExternalStorageDirectory().toString();
        File dir = new File(root + PATH_PURCHASE);
        if (!dir.mkdirs()) {
            dir.mkdirs();
            Log.e(TAG, "Directory not created");
        }
        String fname = FILE_NAME_PURCHASE;
        File file = new File(dir, fname);
        // With rewrite set, an existing file is replaced by an empty one. Otherwise the File is
        // returned whether or not it exists, and the caller checks.
        if (file.exists() && rewrite) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public void savePurchaseExternalStorage(String time) {
        try {
            // FileOutputStream truncates the file when it opens, so the previous content is gone
            // from that point.
            FileOutputStream fileOutput = new FileOutputStream(openExternalFile(true));
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutput);
            Log.e(TAG, "time save: " + time);
            // The text is encoded with the platform default charset. DEFAULT inserts line breaks,
            // which the reader drops by joining the lines.
            String converted = Base64.encodeToString(time.getBytes(), Base64.DEFAULT);
            outputStreamWriter.write(converted);
            outputStreamWriter.flush();
            fileOutput.getFD().sync();
            outputStreamWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns minus one day in milliseconds, -86400000.
     */
    private long getMillisecondsTimeLock() {
        long time = TimeUnit.DAYS.toMillis(-1);

        return time;
    }

    /**
     * Returns an empty string if the file is missing or reading fails. Otherwise it joins all
     * lines without separators and decodes the Base64 back to text.
     */
    public String readPurchaseExternalStorage() {
        String result = "";
        try {
            File open = openExternalFile(false);
            if (!open.exists()) return result;
            FileInputStream fis = new FileInputStream(open);
            DataInputStream in = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                result += strLine;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
        result = new String(Base64.decode(result, Base64.DEFAULT));
        return result;
    }

    ///////////////////////////////////////////////////////////////PURCHASE
    public boolean isPurchased() {
        return preferences.getBoolean(KEY_PURCHASED, false);

    }

    public void addCountShow() {
        SharedPreferences.Editor editor = preferences.edit();
        // Reads the current count and writes count + 1, so from the default of 0 the first call
        // stores 1.
        int lastCount = preferences.getInt(KEY_COUNT_SHOW, 0) + 1;
        editor.putInt(KEY_COUNT_SHOW, lastCount);
        editor.apply();
    }

    public void clearCountShow() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_COUNT_SHOW, 0);
        editor.apply();
    }

    public int getCountShow() {
        return preferences.getInt(KEY_COUNT_SHOW, 0);
    }

    /**
     * A true answer also resets the counter. Two addCountShow calls from 0 make the next check
     * return true and bring the counter back to 0.
     */
    public boolean isNeedShowAds() {
        boolean needShowAds = false;
        Log.e("isNeedShowAds", Integer.toString(getCountShow()));
        if (getCountShow() >= NEED_SHOW_ADS) {
            clearCountShow();
            needShowAds = true;
        }
        return needShowAds;
    }

}
