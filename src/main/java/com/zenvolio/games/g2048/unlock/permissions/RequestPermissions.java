/*
 * Checks the storage read and write permissions, records in shared preferences that the full
 * permission request has returned, and shows a dialog that cannot be dismissed. The dialog sends
 * the user either to the app's settings page or to UnlockActivity with a close flag.
 * onRequestPermissionsResult sets the flag that hasRequestedPermission reads, and both use the
 * preferences file and key named by REQUESTED_PERMISSION.
 */
package com.zenvolio.games.g2048.unlock.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.zenvolio.games.g2048.unlock.UnlockActivity;

public class RequestPermissions {

	/**
	 * Request codes; only REQUEST_PERMISSION_ALL changes state in onRequestPermissionsResult, and
	 * the same code is used to start the settings screen.
	 */
	public static final int REQUEST_PERMISSION_ALL = 0;
	public static final int REQUEST_PERMISSIONS_EXTERNAL_WRITE_STORAGE = 1;
	public static final int REQUEST_PERMISSIONS_EXTERNAL_READ_STORAGE = 2;

	private static final String permission_exit = "Выход";
	private static final String permission_ok = "Настройки";
	private static final String permission_message = "Для корректной работы игры разрешите, пожалуйста, доступ к памяти телефона.";

	public static final String REQUESTED_PERMISSION = "requested permission";

	/**
	 * grantResults is not read, so reaching REQUEST_PERMISSION_ALL marks the request as made
	 * whether the user granted or denied it.
	 */
	public static void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_ALL: {
				setFlagRequestedPermission(activity, true);
				break;
			}
			case REQUEST_PERMISSIONS_EXTERNAL_WRITE_STORAGE: {
				break;
			}
			case REQUEST_PERMISSIONS_EXTERNAL_READ_STORAGE: {
				break;
			}
		}
	}

	/**
	 * Returns false until onRequestPermissionsResult has run for REQUEST_PERMISSION_ALL.
	 */
	public static boolean hasRequestedPermission(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(REQUESTED_PERMISSION, Context.MODE_PRIVATE);
		return pref.getBoolean(REQUESTED_PERMISSION, false);
	}

	private static void setFlagRequestedPermission(Context ctx, boolean status) {
		SharedPreferences pref = ctx.getSharedPreferences(REQUESTED_PERMISSION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(REQUESTED_PERMISSION, status);
		editor.apply();
	}

	/**
	 * The positive button opens this app's details page in system settings; the negative button
	 * calls close.
	 */
	public static void createMessage(Activity activity) {
		showDialog(permission_message, (dialog, id) -> {
			Intent intent = new Intent();
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
			intent.setData(uri);
			activity.startActivityForResult(intent, REQUEST_PERMISSION_ALL);
		}, (dialog, id) -> close(activity), activity);
	}

	/**
	 * CLEAR_TASK takes effect only together with NEW_TASK, so the current task is cleared and
	 * UnlockActivity starts fresh with the close extra set.
	 */
	public static void close(Context context) {
		Intent intent = new Intent(context, UnlockActivity.class);
		intent.putExtra(UnlockActivity.EXTRA_CLOSE_ACTIVITY, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Returns true only when both storage permissions are granted; if either is missing, it
	 * returns false.
	 */
	public static boolean checkPermission(Activity activity) {
		boolean ok;
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			Log.e("checkPermission", "true");
			ok = true;
		} else {
			Log.e("checkPermission", "false");
			ok = false;
		}
		return ok;
	}

	/**
	 * Builds the dialog on the UI thread, so it can be called from any thread;
	 * setCancelable(false) blocks back presses and outside taps, leaving the two buttons as the
	 * only way out.
	 */
	private static void showDialog(final String message, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, final Activity activity) {
		activity.runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setPositiveButton(permission_ok, positiveListener);
			builder.setNegativeButton(permission_exit, negativeListener);
			builder.setMessage(message);

			builder.setCancelable(false);
			AlertDialog alertDialog = builder.create();
			if(!alertDialog.isShowing()) {
				alertDialog.show();
			}
		});
	}

}
