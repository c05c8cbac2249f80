package com.belvaren.monetize.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.util.Logging;
import com.belvaren.monetize.util.ServiceUtils;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Walks a fixed list of runtime permissions one at a time, requesting the next only after the
 * previous one reports a result, and shows a settings dialog when SMS sending is refused.
 */
public class Permissions {

    public Permissions(@NonNull Activity activity) {
        this.activity = activity;
        permissionsManager = new PermissionsManager(activity);
    }

    /**
     * Re-shows a dialog that onStop dismissed but kept, so a stop/start cycle does not lose it; a
     * finishing activity is left alone.
     */
    void onStart() {
        if (!activity.isFinishing() && dialog != null) {
            if (!dialog.isShowing()) dialog.show();
        }

    }

    /**
     * A dialog still showing is dismissed but kept, so onStart shows it again; one already
     * answered, or that of a finishing activity, is dropped.
     */
    void onStop() {
        try {
            if (!activity.isFinishing() && dialog != null && dialog.isShowing())
                dialog.dismiss();
            else
                dialog = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be forwarded from the activity's callback, otherwise a request sent to the system never
     * continues the chain.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private Logging logger = new Logging(Permissions.class.getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    private Activity activity;
    private AlertDialog dialog;
    private PermissionsManager permissionsManager;
    private IPermissionsRequestListener permissionsAllowedListener;

    /**
     * A later call replaces the listener and both manager listeners, so only the most recent
     * request chain reports back.
     */
    public void request(@Nullable IPermissionsRequestListener permissionsAllowedListener) {
        this.permissionsAllowedListener = permissionsAllowedListener;
        Deque<String> permissions = new LinkedList<String>();

        // The order of insertion is the order of requests; SEND_SMS is appended last, so its
        // refusal dialog appears only after the other two are handled.
        permissions.add(Manifest.permission.GET_ACCOUNTS);
        permissions.add(Manifest.permission.READ_PHONE_STATE);

        ServiceUtils util = new ServiceUtils(activity.getApplicationContext());

        boolean isDefaultMode = util.hasSmsPermissionsInManifest();
        boolean isSimCard = util.hasSimCard();
        // SEND_SMS is asked for only when the manifest declares the SMS permissions and a SIM is
        // present; otherwise the chain can finish granted without it.
        if (isSimCard && isDefaultMode) {
            logger.log("default mode with sim card and permissions.");
            permissions.add(Manifest.permission.SEND_SMS);
        }

        permissionsManager.setPermissionResultListener(new PermissionsManager.IPermissionResultListener() {
            @Override
            public void onPermissionResult(@NonNull String permission, int status) {
                logger.log("permission " + permission + " has status " + status);
                // Any result except a denied SEND_SMS, including a denied GET_ACCOUNTS or
                // READ_PHONE_STATE, just moves on to the next permission.
                handlePermissionResult(permission, status, permissions);
            }
        });

        permissionsManager.setPermissionDisallowedListener(new PermissionsManager.IPermissionDisallowedListener() {
            @Override
            public void onPermissionDisallowed(@NonNull String permission) {
                logger.log("permission " + permission + " disallowed.");
                // A permission the system says needs a rationale is treated as denied without
                // asking again.
                handlePermissionResult(permission, PackageManager.PERMISSION_DENIED, permissions);
            }
        });

        requestPermission(permissions);
    }

    private static boolean smsPermissionsDisallowed(String permission, int status) {
        return Manifest.permission.SEND_SMS.equals(permission)
                && status == PackageManager.PERMISSION_DENIED;
    }

    /**
     * A denied SEND_SMS stops the chain: the queue is not polled further and onPermissionsGranted
     * is never called.
     */
    private void handlePermissionResult(String permission, int status, Deque<String> permissionsList) {
        if (smsPermissionsDisallowed(permission, status)) {
            showDialog();
        } else {
            requestPermission(permissionsList);
        }
    }

    /**
     * Posted to the UI thread because results may arrive from callbacks off it; the dialog is
     * stored so onStart/onStop can manage it.
     */
    private void showDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = Settings.getString("Global.Permissions.Content", activity.getApplicationContext());
                String textSettings = Settings.getString("Global.Permissions.SettingsButton", activity.getApplicationContext());
                String textCancel = Settings.getString("Global.Permissions.CancelButton", activity.getApplicationContext());

                dialog = new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(textCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (permissionsAllowedListener != null)
                                    permissionsAllowedListener.onPermissionsDenied();
                            }
                        })
                        .setNegativeButton(textSettings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ServiceUtils.showAppDetails(activity.getApplicationContext());
                            }
                        })
                        .create();

                if (!dialog.isShowing())
                    dialog.show();
            }
        });
    }

    /**
     * Consumes the head of the shared queue; when it is empty the whole list has been passed and
     * success is reported once.
     */
    private void requestPermission(Deque<String> permissionsList) {
        String next = permissionsList.pollFirst();

        logger.log("request next permission " + next);

        if (next != null) {
            permissionsManager.request(next);
        } else if (permissionsAllowedListener != null) {
            permissionsAllowedListener.onPermissionsGranted();
        }
    }

    interface IPermissionsRequestListener {
        void onPermissionsGranted();

        void onPermissionsDenied();
    }
}
