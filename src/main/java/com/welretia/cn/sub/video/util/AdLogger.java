package com.welretia.cn.sub.video.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * The ad player's log and the device facts its tracking macros carry: screen size, last known
 * location and device id.
 */
public final class AdLogger {
    private static final String TAG = "VASTAd";

    private AdLogger() {
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    /** Width and height in pixels; real includes the system bars. */
    public static int[] getScreenSize(Context context, boolean real) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (real) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    /** Latitude and longitude of the last known location of any enabled provider, or null. */
    public static String[] getLocation(Context context) {
        try {
            LocationManager manager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return new String[] {String.valueOf(location.getLatitude()),
                            String.valueOf(location.getLongitude())};
                }
            }
        } catch (SecurityException e) {
            logInfo("no location permission");
        }
        return null;
    }

    /** The device id, or "" when the phone state may not be read; never null. */
    public static String getImei(Context context) {
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
