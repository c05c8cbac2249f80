/*
 * Runs the SMS reservation dialog. It fills the country spinner from cached Settings, loads a
 * country's operators when one is chosen, and broadcasts a reservation request with the MCC and
 * MNC when an operator is chosen. Results and timer ticks arrive as local broadcasts, pass through
 * a Handler made in onCreate, and reach ReservationRootView in handleMessage. The flags
 * isRestored, firstSelection and configurationChanged decide whether spinner callbacks bring back
 * a stored reservation or start a new one. The confirm button hands the current result to
 * MonetizePayActivity, and cancelling broadcasts a cancel action.
 */
package com.belvaren.monetize.view.dialogs.reservation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.result.ReservationResult;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.data.RegionData;
import com.belvaren.monetize.util.Logging;
import com.belvaren.monetize.view.MonetizePayActivity;

import java.util.List;

public class ReservationFragment extends DialogFragment implements View.OnClickListener, Handler.Callback {
    public static final String ACTION_RESERVATION_START = "ACTION_RESERVATION_START";
    public static final String ACTION_RESERVATION_RESULT_RECEIVED = "ACTION_RESERVATION_RESULT_RECEIVED";
    public static final String ACTION_TRANSACTION_START = "ACTION_TRANSACTION_START";
    public static final String ACTION_UPDATE_TIMER = "ACTION_UPDATE_TIMER";
    public static final String ACTION_CANCEL_RESERVATION = "ACTION_CANCEL_RESERVATION";

    /**
     * Message codes for handleMessage: the timer message carries a boxed Long and the result
     * message carries a ReservationResult.
     */
    public static final int MESSAGE_UPDATE_TIMER = 0x01;
    public static final int MESSAGE_UPDATE_RESERVATION_RESULT = 0x02;

    protected Logging logging = new Logging(getClass().getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    private PayMethodArgsWrapper payArgs;
    /**
     * The latest reservation outcome. It comes from the arguments, saved state or a received
     * broadcast, and is written into outState so it survives recreation.
     */
    private ReservationResult reservationResult;
    private RegionData selectedCountry;
    /**
     * Set by the first region selection after a restore, so only that one selection preselects the
     * stored MNC.
     */
    private boolean firstSelection;
    /**
     * True when the dialog was rebuilt from saved state. The next operator selection then shows
     * reservationResult again instead of sending a new request, and clears the flag.
     */
    private boolean configurationChanged;
    /**
     * True when a stored ReservationResult was found in the arguments or in saved state; it makes
     * onCreateDialog preselect that result's MCC.
     */
    private boolean isRestored;
    private ReservationRootView rootView;
    private Handler handler;

    /**
     * Registered just before each reservation request and unregistered on its first delivery, so
     * each request is answered at most once. A broadcast without the reservation bundle is
     * dropped, and the dialog stays in the progress state.
     */
    private BroadcastReceiver reservationResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ReservationFragment.this.reservationResultReceiver);
            Bundle bundle = intent.getBundleExtra(ReservationResult.EXTRA_RESERVATION_DATA);
            logging.log("bundle=" + bundle);
            if (bundle != null) {
                reservationResult = new ReservationResult(bundle);
                sendMessage(MESSAGE_UPDATE_RESERVATION_RESULT, reservationResult);
            }
        }
    };

    /**
     * Registered only between onStart and onStop. A missing EXTRA_EXPIRATION arrives as 0.
     */
    private BroadcastReceiver updateTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long time = intent.getLongExtra("EXTRA_EXPIRATION", 0);
            sendMessage(MESSAGE_UPDATE_TIMER, time);
        }
    };

    /**
     * Each country choice loads the operators for that country's value from the Settings cache and
     * shows progress until an operator choice produces a result. Example: after a restore whose
     * result holds MNC "01", the first call passes "01" so setOperators preselects it, and every
     * later call starts at operator index 0.
     */
    private AdapterView.OnItemSelectedListener onRegionItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectedCountry = (RegionData) parent.getItemAtPosition(position);
            List<RegionData> operators = Settings.getInstanceCache(getActivity()).getOperators(payArgs.getPayMethod(), selectedCountry.getValue(), getActivity());
            if (!firstSelection && isRestored) {
                firstSelection = true;
                rootView.setState(ReservationRootView.PROGRESS_STATE);
                rootView.setOperators(operators.toArray(new RegionData[operators.size()]), reservationResult.getMnc());
            } else {
                rootView.setState(ReservationRootView.PROGRESS_STATE);
                rootView.setOperators(operators.toArray(new RegionData[operators.size()]));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            logging.log("nothing selected id=" + parent.getId());
        }
    };

    private AdapterView.OnItemSelectedListener onOperatorItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            logging.log(String.format("configurationChanged=%s, reservationResult=%s", configurationChanged, reservationResult));
            if (configurationChanged) {
                if (reservationResult != null) {
                    rootView.setState(ReservationRootView.CONTENT_STATE);
                    rootView.updateReservationResult(reservationResult);
                }
                configurationChanged = false;
            } else {
                RegionData selectedOperator = (RegionData) parent.getItemAtPosition(position);
                rootView.setState(ReservationRootView.PROGRESS_STATE);
                Intent intent = new Intent(ACTION_RESERVATION_START);
                intent.putExtra("EXTRA_MCC", selectedCountry.getValue());
                intent.putExtra("EXTRA_MNC", selectedOperator.getValue());

                // The result receiver is registered before the request goes out, so it is already
                // listening when the answer is broadcast.
                IntentFilter filter = new IntentFilter(ACTION_RESERVATION_RESULT_RECEIVED);
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reservationResultReceiver, filter);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            logging.log("nothing selected id=" + parent.getId());
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter updateTimerFilter = new IntentFilter(ACTION_UPDATE_TIMER);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateTimerReceiver, updateTimerFilter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateTimerReceiver);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        // The Handler binds to the thread running onCreate, the main thread, so results forwarded
        // from broadcasts touch the views on that thread.
        handler = new Handler(this);
    }

    @Override
    public void onDestroy() {
        // A reservation result still awaited when the dialog goes is no longer received.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reservationResultReceiver);
        super.onDestroy();
    }

    /**
     * Copies the caller's "args" bundle and an optional reservation bundle into the fragment
     * arguments, which the platform keeps across fragment recreation.
     */
    public static ReservationFragment newInstance(Intent intent) {
        ReservationFragment f = new ReservationFragment();

        Bundle args = new Bundle();
        args.putBundle("args", intent.getBundleExtra("args"));
        args.putBundle(ReservationResult.EXTRA_RESERVATION_DATA, intent.getBundleExtra(ReservationResult.EXTRA_RESERVATION_DATA));
        f.setArguments(args);

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the result needs saving. onCreateDialog rebuilds the other fields from the
        // arguments, and a non-null savedInstanceState there marks the rebuild as a configuration
        // change.
        super.onSaveInstanceState(outState);
        if (reservationResult != null) {
            outState.putBundle(ReservationResult.EXTRA_RESERVATION_DATA, reservationResult.toBundle());
        }
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Any saved state sets configurationChanged, even one that holds no result.
        if (savedInstanceState != null) {
            logging.log("restore saved state bundle");
            configurationChanged = true;
        }

        if (arguments != null) {
            logging.log("restore reservation bundle");
            Bundle reservationBundle = arguments.getBundle(ReservationResult.EXTRA_RESERVATION_DATA);
            // A reservation bundle in the arguments takes priority over one in saved state.
            if (reservationBundle != null) {
                reservationResult = new ReservationResult(reservationBundle);
                isRestored = true;
            } else if (savedInstanceState != null && savedInstanceState.getBundle(ReservationResult.EXTRA_RESERVATION_DATA) != null) {
                Bundle bundle = savedInstanceState.getBundle(ReservationResult.EXTRA_RESERVATION_DATA);
                // Saved state without a reservation bundle (none had come yet) restores nothing.
                reservationResult = new ReservationResult(bundle);
                isRestored = true;
            }

            Bundle bundle = arguments.getBundle("args");
            if (bundle != null) {
                payArgs = new PayMethodArgsWrapper(bundle);
            }
        }

        rootView = new ReservationRootView(getActivity());
        Settings settings = Settings.getInstanceCache(getActivity());
        // Relies on payArgs having been built from the "args" bundle above; its pay method selects
        // which regions are listed.
        List<RegionData> countries = settings.getRegions(payArgs.getPayMethod(), getActivity());
        // With a restored result the country list opens on that result's MCC, otherwise on its
        // first entry. The listeners are attached below, before the spinners are laid out and
        // report their selection, which starts the region-then-operator chain.
        if (isRestored) {
            rootView.setCountries(countries.toArray(new RegionData[countries.size()]), reservationResult.getMcc());
        } else {
            rootView.setCountries(countries.toArray(new RegionData[countries.size()]));
        }
        rootView.setOnOperatorSelectedListener(onOperatorItemSelected);
        rootView.setOnRegionSelectedListener(onRegionItemSelected);
        rootView.setOnProcessingButtonClick(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Покупка через СМС")
                .setView(rootView);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only broadcasts ACTION_CANCEL_RESERVATION; the result receiver is released in onDestroy.
        logging.log("cancel reservation");
        Intent i = new Intent(ACTION_CANCEL_RESERVATION);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
    }

    @Override
    public void onClick(View v) {
        // The host activity must be a MonetizePayActivity. The button is enabled only in
        // CONTENT_STATE, and this class enters that state only with a non-null reservationResult.
        MonetizePayActivity activity = (MonetizePayActivity) getActivity();
        rootView.setState(ReservationRootView.PROGRESS_STATE);
        activity.onTransactionStart(reservationResult);
    }

    /**
     * Takes a pooled Message and posts it to handler, moving work out of the broadcast callback; a
     * long argument is boxed to a Long here.
     */
    private void sendMessage(int msgId , Object object) {
        Message message = handler.obtainMessage();
        message.obj = object;
        message.what = msgId;
        message.sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A null result is ignored. Timer ticks are dropped until a result exists, and that
        // result's timeIsUp decides whether the time is shown or the button is disabled.
        if (msg.what == MESSAGE_UPDATE_RESERVATION_RESULT) {
            reservationResult = (ReservationResult) msg.obj;
            if (reservationResult != null) {
                rootView.setState(ReservationRootView.CONTENT_STATE);
                rootView.updateReservationResult(reservationResult);
            }
        } else if (msg.what == MESSAGE_UPDATE_TIMER) {
            // Unboxes the Long that sendMessage stored.
            long time = (long) msg.obj;
            if (reservationResult != null) {
                rootView.updateTime(time, reservationResult.timeIsUp());
            }
        }

        // Returns true for every message, so none falls through to other handling.
        return true;
    }
}
