/*
 * Writes debug messages to the Android log behind a process-wide switch, debugGlobalOn, that only
 * check turns on. The first err or log call on any instance runs check, and because checked is
 * static and shared by every logger, later calls skip the storage scan. While the switch is off
 * both methods drop their messages; once it is on, each line goes out under the Monetization tag
 * as the logger's name, three spaces, then the message.
 */
package com.belvaren.monetize.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public abstract class Logging {

    private static boolean checked;
	private static final String LOG_ACTIVATION_FOLDER_NAME = "ACTIVATE_LOG";
	/**
	 * Prefix for every message: the simple class name of the object passed in, or the tag string
	 * exactly as given.
	 */
	final String mClassName;
	final String TAG = "Monetization";
	public static boolean debugGlobalOn;
	
	public Logging(Object o) {
		mClassName = o.getClass().getSimpleName();
	}

    public Logging(String tag) {
        mClassName = tag;
    }

    protected abstract boolean isDBG();
	
	/**
	 * Writes at error level; a null message is written as the literal text null.
	 */
	public void err(Object o){
		if (!checked) check();
		if (Logging.debugGlobalOn){
			checked = true;
			if (o!=null)
				Log.e(TAG, String.format("%s:   %s", mClassName,o.toString()));
			else Log.e(TAG, mClassName+":   null");
		}
	}
	
	/**
	 * Takes the same path as err but writes at warning level.
	 */
	public void log(Object o){
		if (!checked) check();
		if (Logging.debugGlobalOn){
			checked = true;
			if (o!=null)
				Log.w(TAG, String.format("%s:   %s", mClassName,o.toString()));
			else Log.w(TAG, mClassName+":   null");
		}
	}

    /**
     * Turns logging on if a folder named ACTIVATE_LOG exists in the root of the external storage.
     */
    public static synchronized void check(){
        try {
            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File root = Environment.getExternalStorageDirectory();
                Log.i("Logger", "External storage state is MEDIA_MOUNTED " + root);

                if (!root.canRead()) {
                    return;
                }
                Log.i("Logger", "External storage can read");

                // Names are compared ignoring case, and any entry matches, file or folder. If list
                // returns null, the loop throws, the exception is logged below and the switch
                // stays off.
                String[] list = root.list();
                for (String name : list) {
                    if (name.equalsIgnoreCase(LOG_ACTIVATION_FOLDER_NAME)) {
                        Log.i("Logger", "Log was activated");
                        debugGlobalOn = true;
                        break;
                    }
                }
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                Log.i("Logger", "External storage state is MEDIA_MOUNTED_READ_ONLY");
            } else {
                Log.i("Logger", "External storage state is not mounted");
            }
        } catch (Exception e) {
            Log.e("Logger", "Exception", e);
        } finally {
            checked = true;
        }
    }
}
