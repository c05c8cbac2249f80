/*
 * Checks before a payment that the device can pay and, if not, shows a blocking dialog stating
 * why. requestAvailable tests airplane mode, then SIM absence, then an empty list of available
 * payment methods in cached settings; the first hit shows a dialog whose single button reports the
 * matching PaymentStateDetails to onFailed, and if none hits, onSuccess is called. onStart shows a
 * kept dialog again after onStop hid it.
 */
package com.belvaren.monetize.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.util.Logging;

public class UtilsMonetize {
    private Activity activity;
    private IRequestListener requestListener;
    private Logging logger = new Logging(Permissions.class.getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };
    /**
     * Last dialog built by showDialog; kept across onStop while still showing.
     */
    private AlertDialog dialog;

    public UtilsMonetize(@NonNull Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows again only a kept, hidden dialog of an activity that is not finishing.
     */
    void onStart() {
        if (!activity.isFinishing()) {
            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
    }

    void onStop() {
        try {
            // A dialog still showing is dismissed but kept for onStart; one already answered, or
            // that of a finishing activity, is dropped.
            if (!activity.isFinishing() && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            } else {
                dialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestAvailable(IRequestListener requestListener) {
        this.requestListener = requestListener;
        // Only the first failing check shows a dialog: airplane mode on and no SIM shows just the
        // airplane text.
        if (isAirplaneModeOn(activity)) {
            showDialog(Settings.getString("Global.Dialog.Fly", activity.getApplicationContext()), Settings.getString("Global.Dialog.Fly.ExitButton", activity.getApplicationContext()), PaymentStateDetails.FLY_SETTINGS);
        } else if (!isSimSupport(activity)) {
            showDialog(Settings.getString("Global.Dialog.NoSim", activity.getApplicationContext()), Settings.getString("Global.Dialog.NoSim.ExitButton", activity.getApplicationContext()), PaymentStateDetails.NO_SIM);
        } else if ((Settings.getInstanceCache(activity).getAvailable_payment_methods().getData() == null) || (Settings.getInstanceCache(activity).getAvailable_payment_methods().getData().size() == 0)) {
            showDialog(Settings.getString("Global.Dialog.NotAvailable", activity.getApplicationContext()), Settings.getString("Global.Dialog.NotAvailable.ExitButton", activity.getApplicationContext()), PaymentStateDetails.NO_AVAILABLE_PAYMENT_CHANNELS);
        } else {
            // Success is reported at once on the caller's thread; failures wait for the user's
            // button press on the UI thread.
            requestListener.onSuccess();
        }
    }


    public boolean isSimSupport(Context context) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Only SIM_STATE_ABSENT counts as missing; states such as unknown or PIN required count as
        // present.
        return !(tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT);

    }

    private static boolean isAirplaneModeOn(Context context) {

        // Reads the system setting, where a missing value defaults to 0, meaning off.
        return android.provider.Settings.System.getInt(context.getContentResolver(),
                android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0;

    }

    private void showDialog(final String message, final String exitButton, final PaymentStateDetails details) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built on the UI thread; with setCancelable(false) the back key cannot close it,
                // so the button is the only way out, and that press also dismisses it.
                dialog =
                        new AlertDialog.Builder(activity)
                                .setMessage(message)
                                .setCancelable(false)
                                .setNegativeButton(exitButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (requestListener != null)
                                            requestListener.onFailed(details);
                                    }
                                })
                                .create();
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        });
    }


    interface IRequestListener {
        void onSuccess();

        void onFailed(PaymentStateDetails details);
    }
}
