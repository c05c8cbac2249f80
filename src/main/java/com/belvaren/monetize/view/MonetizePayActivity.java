/*
 * Hosts the payment dialogs in a transparent, full-screen, title-less activity. The static show
 * methods and closeActivity build an intent carrying a stage number and an optional args bundle
 * and start the activity; onCreate and onNewIntent read the stage in checkInitialStage and show
 * the matching dialog fragment, or finish. Clicks in the confirm and Aok dialogs are broadcast
 * locally as SystemEventType names and, on confirm, lead to onNext, which shows the progress
 * dialog. onTransactionStart closes the reservation dialog, finishes the activity and broadcasts
 * the reservation result.
 */
package com.belvaren.monetize.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SubscriptionInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belvaren.monetize.core.SystemEventType;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.result.ReservationResult;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.scenarios.Scenarios_64;
import com.belvaren.monetize.util.Logging;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.view.dialogs.AokPayFragment;
import com.belvaren.monetize.view.dialogs.ChoosePayMethodFragment;
import com.belvaren.monetize.view.dialogs.ConfirmPayFragment;
import com.belvaren.monetize.view.dialogs.ProgressPayFragment;
import com.belvaren.monetize.view.dialogs.reservation.ReservationFragment;

public class MonetizePayActivity extends FragmentActivity {

    public static final String EXTRA_SERVICE_NUMBER = "com.belvaren.monetize.MonetizePayActivity.EXTRA_SERVICE_NUMBER";
    public static final String EXTRA_CONFIRM_DIALOG_USER = "com.belvaren.monetize.MonetizePayActivity.EXTRA_CONFIRM_DIALOG_USER";
    public static final String ACTION_CONFIRM_DIALOG_USER = "com.belvaren.monetize.MonetizePayActivity.CONFIRM_DIALOG_USER_ACTION";
    public static final String EXTRA_AOC_USER = "com.belvaren.monetize.MonetizePayActivity.EXTRA_AOC_USER";
    public static final String ACTION_AOC_USER = "com.belvaren.monetize.MonetizePayActivity.AOC_USER_ACTION";
    public static final String EXTRA_STAGE_STATE = "com.belvaren.monetize.MonetizePayActivity.EXTRA_STAGE_STATE";
    private static final String EXTRA_IS_BACKGROUND_PROGRESS = "com.belvaren.monetize.MonetizePayActivity.EXTRA_IS_BACKGROUND_PROGRESS";
    /**
     * Stage numbers sent under EXTRA_STAGE_STATE and dispatched by checkInitialStage; a missing
     * extra reads as STATE_CLOSE.
     */
    public static final int STATE_CHOOSE_PAYMENT_METHOD = 0x01;
    public static final int STATE_AOK = 0x02;
    public static final int STATE_PROGRESS = 0x03;
    public static final int STATE_CLOSE = 0x04;
    public static final int STATE_CONFIRM = 0x05;
    public static final int STATE_RESERVATION = 0x06;
    public static final int STATE_SYSTEM = 0x07;
    public static final int ID_ROOT_VIEW = 56987;
    /**
     * Matched against the clicked view's id in performClickConfirmDialog and performClickAokDialog
     * to tell cancel from confirm.
     */
    public static final int ID_BUTTON_CONFIRM_DIALOG_CANCEL = 234;
    public static final int ID_BUTTON_CONFIRM_DIALOG_CONFIRM = 432;
    public static final int ID_BUTTON_AOK_CANCEL = 123;
    public static final int ID_BUTTON_AOK_CONFIRM = 321;
    /**
     * One progress fragment serves the activity's whole life, shown and dismissed again as stages
     * change; hideProgressPayFragment runs before every show, including its own.
     */
    private ProgressPayFragment progressFragment = new ProgressPayFragment();
    private AokPayFragment aokFragment;
    private ConfirmPayFragment confirmFragment;
    private ReservationFragment reservationFragment;
    /**
     * Kept from the last intent that carried an "args" bundle; an intent without one, such as the
     * one closeActivity sends, leaves it unchanged.
     */
    private PayMethodArgsWrapper argsWrapper;
    private Scenarios_64 scenariosItem;

    /**
     * The stage last read from an intent, or STATE_PROGRESS once onNext has run.
     */
    private int initialStage = 0;
    /**
     * Read by onNext, where true finishes the activity on confirm. The progress stage sets it
     * false and the confirm stage takes it from EXTRA_IS_BACKGROUND_PROGRESS, default true; other
     * stages leave it as it was.
     */
    private boolean isBackgroundProcess = true;
    private Logging logging = new Logging(getClass().getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView in createRootView, since window features can't be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        createRootView();

        checkInitialStage(getIntent());
    }

    private void createRootView() {
        RelativeLayout rootView = new RelativeLayout(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        rootView.setId(ID_ROOT_VIEW);
        rootView.setBackgroundColor(Color.TRANSPARENT);

        setContentView(rootView, params);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see the newest request's extras,
        // not those the activity was created with.
        setIntent(intent);

        checkInitialStage(intent);
    }

    /**
     * Runs for the first intent and every later one, so each call can add another dialog above
     * those already up; the show methods dismiss only the progress dialog.
     */
    private void checkInitialStage(Intent intent) {
        Bundle args = intent.getBundleExtra("args");
        if (args != null)
            argsWrapper = new PayMethodArgsWrapper(args);

        // An intent without a stage, or with STATE_CLOSE, finishes the activity; values outside
        // the listed stages fall through with nothing shown.
        initialStage = intent.getIntExtra(EXTRA_STAGE_STATE, STATE_CLOSE);
        logging.log("checkInitialStage: initialStage=" + getStateName(initialStage));

        if (initialStage == STATE_RESERVATION) {
            showReservationDialogFragment(intent);
        } else if (initialStage == STATE_CHOOSE_PAYMENT_METHOD) {
            scenariosItem = Settings.getScenariosItem(argsWrapper.getScenarios(), this);
            // Without the scenario the activity finishes and no chooser is shown.
            if (scenariosItem == null)
                finish();
            else
                showChoosePayMethodFragment(argsWrapper);
        } else if (initialStage == STATE_AOK) {
            showAokPayFragment(argsWrapper);
        } else if (initialStage == STATE_SYSTEM) {
            showSystemFragment(argsWrapper);
        } else if (initialStage == STATE_PROGRESS) {
            // The progress stage was asked for directly, so onNext later won't finish the
            // activity.
            isBackgroundProcess = false;
            showProgressPayFragment();
        } else if (initialStage == STATE_CONFIRM) {
            isBackgroundProcess = intent.getBooleanExtra(EXTRA_IS_BACKGROUND_PROGRESS, true);
            String phone = intent.getStringExtra(EXTRA_SERVICE_NUMBER);
            showConfirmDialogPayFragment(argsWrapper, phone);
        } else if (initialStage == STATE_CLOSE) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        logging.log("MonetizePayActivity: onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        logging.log("MonetizePayActivity: onStop");
    }

    /**
     * Moves to the progress stage after the user confirms. finish() only schedules the close, so
     * when isBackgroundProcess is true the progress dialog below is still shown while the activity
     * finishes.
     */
    public void onNext() {
        logging.log("onNext: ");
        if (isBackgroundProcess)
            finish();
        initialStage = STATE_PROGRESS;
        showProgressPayFragment();
    }

    /**
     * isAdded keeps dismiss from acting on a fragment that was never shown or is already gone.
     */
    private void hideProgressPayFragment() {
        if (progressFragment.isAdded())
            progressFragment.dismiss();
    }

    private void showProgressPayFragment() {
        hideProgressPayFragment();
        progressFragment.show(getSupportFragmentManager(), "ProgressPayFragment");
    }

    private void showChoosePayMethodFragment(PayMethodArgsWrapper args) {
        hideProgressPayFragment();
        // Looks up by tag first so a repeat request while the chooser is attached doesn't stack a
        // second one; the attached one keeps its original args.
        ChoosePayMethodFragment fragment = (ChoosePayMethodFragment) getSupportFragmentManager().findFragmentByTag("ChooseFragment");
        if (fragment == null) {
            fragment = ChoosePayMethodFragment.newInstance(args);
            fragment.show(getSupportFragmentManager(), "ChooseFragment");
        }
    }

    private void showAokPayFragment(PayMethodArgsWrapper args) {
        hideProgressPayFragment();
        // Kept in the field so performClickAokDialog can dismiss this same instance.
        aokFragment = (AokPayFragment) getSupportFragmentManager().findFragmentByTag("AokFragment");
        if (aokFragment == null) {
            aokFragment = AokPayFragment.newInstance(args);
            aokFragment.show(getSupportFragmentManager(), "AokFragment");
        }
    }

    private void showSystemFragment(PayMethodArgsWrapper args) {
        hideProgressPayFragment();
    }

    private void showConfirmDialogPayFragment(PayMethodArgsWrapper args, String phone) {
        hideProgressPayFragment();
        // Same reuse by tag; the field lets performClickConfirmDialog dismiss it, and a repeat
        // request keeps the first phone number.
        confirmFragment = (ConfirmPayFragment) getSupportFragmentManager().findFragmentByTag("ConfirmFragment");
        if (confirmFragment == null) {
            confirmFragment = ConfirmPayFragment.newInstance(args, phone);
            confirmFragment.show(getSupportFragmentManager(), "ConfirmFragment");
        }
    }

    private void showReservationDialogFragment(Intent intent) {
        hideProgressPayFragment();
        // A tag of its own, apart from the confirm dialog's, so either dialog's lookup finds only
        // its own kind.
        reservationFragment = (ReservationFragment) getSupportFragmentManager().findFragmentByTag("ReservationFragment");
        if (reservationFragment == null) {
            // The whole intent is passed on, so any EXTRA_RESERVATION_DATA added by
            // showReservationDialog goes with it.
            reservationFragment = ReservationFragment.newInstance(intent);
            reservationFragment.show(getSupportFragmentManager(), "ReservationFragment");
        }
    }

    /**
     * The clicked view's id picks the event name; any other id broadcasts an empty action and only
     * dismisses the dialog. The broadcast goes out before the dialog closes, and only a confirm
     * continues to onNext.
     */
    public void performClickConfirmDialog(View view) {
        Intent intent = new Intent(MonetizePayActivity.ACTION_CONFIRM_DIALOG_USER);
        String action = "";
        switch (view.getId()) {
            case ID_BUTTON_CONFIRM_DIALOG_CANCEL:
                action = SystemEventType.UI_CONFIRM_PAY_DIALOG_USER_CANCEL.name();
                break;
            case ID_BUTTON_CONFIRM_DIALOG_CONFIRM:
                action = SystemEventType.UI_CONFIRM_PAY_DIALOG_USER_CONFIRM.name();
                break;
        }
        intent.putExtra(MonetizePayActivity.EXTRA_CONFIRM_DIALOG_USER, action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if ((confirmFragment != null) && (confirmFragment.isAdded()))
            confirmFragment.dismiss();

        if (action.equals(SystemEventType.UI_CONFIRM_PAY_DIALOG_USER_CONFIRM.name()))
            onNext();
    }

    /**
     * Same steps as performClickConfirmDialog for the Aok dialog, using ACTION_AOC_USER,
     * EXTRA_AOC_USER and the UI_AOC_USER events.
     */
    public void performClickAokDialog(View view) {
        Intent intent = new Intent(MonetizePayActivity.ACTION_AOC_USER);
        String action = "";
        switch (view.getId()) {
            case ID_BUTTON_AOK_CANCEL:
                action = SystemEventType.UI_AOC_USER_CANCEL.name();
                break;
            case ID_BUTTON_AOK_CONFIRM:
                action = SystemEventType.UI_AOC_USER_CONFIRM.name();
                break;
        }
        intent.putExtra(MonetizePayActivity.EXTRA_AOC_USER, action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if ((aokFragment != null) && aokFragment.isAdded())
            aokFragment.dismiss();

        if (action.equals(SystemEventType.UI_AOC_USER_CONFIRM.name()))
            onNext();
    }

    /**
     * result must not be null, as toBundle is called on it. Errors from dismissing are printed and
     * the field is cleared in finally either way, so a later call won't try the dismiss again. The
     * broadcast is sent after finish(), which only schedules the close.
     */
    public void onTransactionStart(ReservationResult result) {
        if (!isFinishing()) {
            if ((reservationFragment != null) && reservationFragment.isAdded())
                try {
                    reservationFragment.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    reservationFragment = null;
                }
        }
        finish();
        Intent intent = new Intent();
        intent.putExtra(ReservationResult.EXTRA_RESERVATION_DATA, result.toBundle());
        intent.setAction(ReservationFragment.ACTION_TRANSACTION_START);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @NonNull
    private static Intent createIntent(@NonNull Context context, @Nullable PayMethodArgsWrapper args, int state) {
        Intent intent = new Intent(context, MonetizePayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_STAGE_STATE, state);
        if (args != null)
            intent.putExtra("args", args.toBundle());

        return intent;
    }

    /**
     * Launch the progress dialog
     */
    public static void showProgressDialog(@NonNull Context context, @NonNull PayMethodArgsWrapper args) {
        Intent intent = createIntent(context, args, STATE_PROGRESS);
        context.startActivity(intent);
    }

    /**
     * Launch the reservation result dialog
     */
    public static void showReservationDialog(@NonNull Context context, @NonNull PayMethodArgsWrapper args, @Nullable ReservationResult result) {
        Intent intent = createIntent(context, args, STATE_RESERVATION);
        if (result != null)
            intent.putExtra(ReservationResult.EXTRA_RESERVATION_DATA, result.toBundle());
        context.startActivity(intent);
    }

    /**
     * Launch the payment confirmation dialog
     */
    public static void showConfirmDialog(@NonNull Context context, @NonNull PayMethodArgsWrapper args, @NonNull String phone, boolean isBackground) {
        Intent intent = createIntent(context, args, STATE_CONFIRM);
        intent.putExtra(EXTRA_SERVICE_NUMBER, phone);
        intent.putExtra(EXTRA_IS_BACKGROUND_PROGRESS, isBackground);
        context.startActivity(intent);
    }

    /**
     * Launch the dialog with a confirmation request for transaction
     */
    public static void showAokDialog(@NonNull Context context, @NonNull PayMethodArgsWrapper args) {
        Intent intent = createIntent(context, args, STATE_AOK);
        context.startActivity(intent);
    }

    public static void showSystemDialog(@NonNull Context context, @NonNull PayMethodArgsWrapper args) {
        Intent intent = createIntent(context, args, STATE_SYSTEM);
        context.startActivity(intent);
    }

    /**
     * Launch the dialog with a payment method selection
     */
    public static void showChoosePayMethodDialog(@NonNull Context context, @NonNull PayMethodArgsWrapper args) {
        Intent intent = createIntent(context, args, STATE_CHOOSE_PAYMENT_METHOD);
        context.startActivity(intent);
    }

    public static void showConfirmDialog(@NonNull Context context, @NonNull PayMethodArgsWrapper args, @NonNull String phone) {
        showConfirmDialog(context, args, phone, true);
    }

    /**
     * Sends no args and STATE_CLOSE, so a running instance finishes; with none running, one is
     * started that finishes straight away.
     */
    public static void closeActivity(@NonNull Context context) {
        Intent intent = createIntent(context, null, STATE_CLOSE);
        context.startActivity(intent);
    }

    @NonNull
    private static String getStateName(int stateId) {
        String name = "NONE";
        switch (stateId) {
            case STATE_CHOOSE_PAYMENT_METHOD:
                name = "STATE_CHOOSE_PAYMENT_METHOD";
                break;
            case STATE_AOK:
                name = "STATE_AOK";
                break;
            case STATE_PROGRESS:
                name = "STATE_PROGRESS";
                break;
            case STATE_CLOSE:
                name = "STATE_CLOSE";
                break;
            case STATE_CONFIRM:
                name = "STATE_CONFIRM";
                break;
            case STATE_RESERVATION:
                name = "STATE_RESERVATION";
                break;
        }
        return name;
    }

    @NonNull
    public static String formatSIMText(@NonNull String labelTextKey, @NonNull Context context) {
        String simLabelText = "", simDefaultText = "";
        ServiceUtils utils = new ServiceUtils(context);
        SubscriptionInfo info = utils.getSubscriptionInfo();
        if ((info != null) && (utils.getSIMCount() > 1)) {
            simDefaultText = Settings.getString("Global.Confirmation.SimPriceText", context);
            simLabelText = String.format(simDefaultText, info.getSimSlotIndex() + 1, info.getDisplayName());
        }

        return simLabelText + "\n" + Settings.getString(labelTextKey, context);
    }
}
