/*
 * Keeps one long "time" value in a private shared-preferences file, reached through a lazily
 * created shared instance.
 */
package com.belvilio;

import android.content.Context;
import android.content.SharedPreferences;

public class UnlockStorage {

    private static UnlockStorage unlockStorage;

    private static final String KEY_TIME = "time";

    private SharedPreferences preferences;

    /**
     * Builds the instance on the first call using the application context, so the static field
     * never holds on to an Activity.
     */
    public static UnlockStorage getInstance(Context context) {
        if (unlockStorage == null) {
            unlockStorage = new UnlockStorage(context.getApplicationContext());
        }
        return unlockStorage;
    }

    public UnlockStorage(Context context) {
        // The file name is the package plus this class name, for example
        // "pkg_com.belvilio.UnlockStorage".
        preferences = context.getSharedPreferences(context.getPackageName() + "_" + UnlockStorage.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * apply() writes asynchronously; getTime returns 0 until a value has been stored.
     */
    public void setTime(long value) {
        preferences.edit().putLong(KEY_TIME, value).apply();
    }

    public long getTime(){
        return preferences.getLong(KEY_TIME, 0);
    }
}
