package com.zenvolio.games.g2048.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedStorage {
    private static final String KEY_FIRST_TIME = "firstTime";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_SCORE = "score";

    private static SharedStorage sharedStorage;

    private SharedPreferences preferences;

    private SharedStorage(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Lazy singleton with no synchronization, so it should be called from one thread. Only the
     * first call's context is used afterwards.
     */
    public static SharedStorage getInstance(Context context) {
        if (sharedStorage == null) {
            sharedStorage = new SharedStorage(context);
        }
        return sharedStorage;
    }

    /**
     * Reading this flag also clears it. It returns true exactly once per install, so call it only
     * at the point that acts on the first run.
     */
    public boolean isFirstTime() {
        boolean firstTime = preferences.getBoolean(KEY_FIRST_TIME, true);
        if (firstTime) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(KEY_FIRST_TIME, false);
            editor.apply();
        }
        return firstTime;
    }

    public String getNickname() {
        // Returns an empty string, not null, when no nickname has been saved.
        return preferences.getString(KEY_NICKNAME, "");
    }

    public void setNickname(String nickname) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_NICKNAME, nickname);
        editor.apply();
    }

    public long getScore() {
        // A score of 0 also means that no score has been stored yet.
        return preferences.getLong(KEY_SCORE, 0);
    }

    public void setScore(long score) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_SCORE, score);
        editor.apply();
    }
}
