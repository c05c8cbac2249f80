package com.belvaren.monetize.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.belvaren.monetize.util.Logging;

/**
 * Checks, and if needed requests, a single permission and reports the outcome through whichever
 * listener matches.
 */
class PermissionsManager {

    /**
     * Results with any other request code are ignored, so the activity may use other codes for its
     * own requests.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 321;

    PermissionsManager(@NonNull Activity activity) {
        this.activity = activity;
    }

    private Logging logger = new Logging(PermissionsManager.class.getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    private Activity activity;
    private IPermissionResultListener permissionResultListener;
    private IPermissionDisallowedListener permissionDisallowedListener;

    interface IPermissionResultListener {
        void onPermissionResult(@NonNull String permission, int status);
    }

    interface IPermissionDisallowedListener {
        void onPermissionDisallowed(@NonNull String permission);
    }

    private boolean permissionGranted(@NonNull String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The rationale flag is true after an earlier refusal without "don't ask again", so here it
     * means the user already said no once.
     */
    private boolean permissionDisallowed(@NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    void setPermissionResultListener(@Nullable IPermissionResultListener permissionResultListener) {
        this.permissionResultListener = permissionResultListener;
    }

    void setPermissionDisallowedListener(@Nullable IPermissionDisallowedListener permissionDisallowedListener) {
        this.permissionDisallowedListener = permissionDisallowedListener;
    }

    /**
     * Exactly one path is taken: an immediate granted result, a disallowed callback, or a system
     * dialog whose answer comes later via onRequestPermissionsResult.
     */
    public void request(@NonNull String permission) {
        boolean granted = permissionGranted(permission);

        logger.log("permission granted " + granted);

        if (granted) {
            if (permissionResultListener != null)
                permissionResultListener.onPermissionResult(permission, PackageManager.PERMISSION_GRANTED);
        } else {

            boolean disallowed = permissionDisallowed(permission);

            logger.log("permission disallowed " + disallowed);

            if (disallowed) {
                if (permissionDisallowedListener != null)
                    permissionDisallowedListener.onPermissionDisallowed(permission);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_PERMISSIONS);
            }
        }
    }

    /**
     * Each returned permission is reported separately; an empty array, which a cancelled request
     * can produce, reports nothing and stalls the chain.
     */
    void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissionResultListener != null) {
                    permissionResultListener.onPermissionResult(permissions[i], grantResults[i]);
                }
            }
        }
    }
}
