/*
 * Static wrappers around android.util.Log that write every message under one fixed tag, and only
 * when that tag is loggable at the call's level.
 */
package com.belvilio;

public class Log {

    public static final String LOGGER = "logger";

    public Log() {
    }

    /**
     * Each method checks isLoggable first, so a message reaches logcat only if the tag's
     * configured level allows it; by default Android allows INFO and above, so v and d stay
     * silent.
     */
    public static void e(String message) {
        if (android.util.Log.isLoggable(LOGGER, android.util.Log.ERROR)) {
            android.util.Log.e(LOGGER, message);
        }
    }

    public static void w(String message) {
        if (android.util.Log.isLoggable(LOGGER, android.util.Log.WARN)) {
            android.util.Log.w(LOGGER, message);
        }
    }

    public static void v(String message) {
        if (android.util.Log.isLoggable(LOGGER, android.util.Log.VERBOSE)) {
            android.util.Log.v(LOGGER, message);
        }
    }

    public static void d(String message) {
        if (android.util.Log.isLoggable(LOGGER, android.util.Log.DEBUG)) {
            android.util.Log.d(LOGGER, message);
        }
    }

    public static void i(String message) {
        if (android.util.Log.isLoggable(LOGGER, android.util.Log.INFO)) {
            android.util.Log.i(LOGGER, message);
        }
    }

}
