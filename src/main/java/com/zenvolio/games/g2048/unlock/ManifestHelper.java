/*
 * Looks up values in the application's manifest meta-data and falls back to a default supplied by
 * the caller. Each call fetches the application info again. If the package lookup fails, or the
 * manifest declares no meta-data, the default is returned.
 */
package com.zenvolio.games.g2048.unlock;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestHelper {
    private static Bundle getManifestMeta(Context context) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ai == null ? null : ai.metaData;
    }

    public static String getStringMetaData(Context context, String key, String defaultValue) {
        String result = defaultValue;
        Bundle bundle = getManifestMeta(context);
        if (bundle != null) {
            // A key that is absent also yields the default. By the Bundle API, so does a key that
            // holds a value of another type.
            result = bundle.getString(key, defaultValue);
        }
        return result;
    }

    public static Integer getIntMetaData(Context context, String key, Integer defaultValue) {
        Integer result = defaultValue;
        Bundle bundle = getManifestMeta(context);
        if (bundle != null) {
            result = bundle.getInt(key, defaultValue);
        }
        return result;
    }
}
