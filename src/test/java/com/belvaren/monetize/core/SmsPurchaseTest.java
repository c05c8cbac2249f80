package com.belvaren.monetize.core;

import static org.junit.Assert.*;
import static com.belvaren.monetize.core.BillingPhone.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.util.Timer;
import com.belvaren.monetize.view.MonetizePayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.zenvolio.games.g2048.Sms;

import stubs.BillingStub;

/** SMS purchases from a caller's Activity through the library's screens, SMS and the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belvaren.monetize.util") // its Timer then reads Robolectric's clock
public class SmsPurchaseTest {
    private Application app;
    private BillingStub stub;
    private ServiceController<MonetizeService> service;
    private BillingCallerActivity caller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Port 0 here and in VastPlayerTest; the stub's own url() or phone setup is what the
        // library is pointed at.
        stub = BillingStub.start(0);
        TelephonyManager phone = BillingPhone.setUp(app, stub);
        // This id reappears verbatim inside the payment SMS text asserted in the first test;
        // change both together.
        shadowOf(phone).setDeviceId("356938035643809");
        // SEND_SMS starts granted; the tests that need the denial path revoke it themselves.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS);
        service = BillingPhone.bindService(app);
        caller = Robolectric.buildActivity(BillingCallerActivity.class).setup().get();
        // Tests assume the caller's monetization has reported initialisation before any purchase
        // starts.
        await(() -> caller.initEvents.contains("initialised"));
    }

    @After
    public void tearDown() {
        // Its receivers would otherwise outlive the test in the process-wide LocalBroadcastManager.
        service.destroy();
        stub.stop();
        // System properties are process-wide and would carry into the next test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The library's pay screen the service started next, shown at the given stage. */
    private ActivityController<MonetizePayActivity> screen(int stage) {
        // A one-element array lets the lambda hand the intent out, as lambdas only capture
        // effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes what it returns, so the value seen by the condition is
        // kept rather than asked for again.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MonetizePayActivity.class.getName(), started[0].getComponent().getClassName());
        // A missing extra reads as 0, so an intent without a stage fails here unless stage 0 is
        // expected.
        assertEquals(stage, started[0].getIntExtra(MonetizePayActivity.EXTRA_STAGE_STATE, 0));
        // setup() runs create, start and resume, so the dialog fragments are attached before
        // view() looks them up.
        return Robolectric.buildActivity(MonetizePayActivity.class, started[0]).setup();
    }

    /** The service's closing of the pay screen: a STATE_CLOSE start, which a shown screen gets as its new intent. */
    private Intent closed() {
        // No wait here: the close must already be queued, and any earlier unconsumed start would
        // be taken instead.
        Intent close = shadowOf(app).getNextStartedActivity();
        assertEquals(MonetizePayActivity.STATE_CLOSE, close.getIntExtra(MonetizePayActivity.EXTRA_STAGE_STATE, 0));
        return close;
    }

    private static <T extends View> T view(ActivityController<MonetizePayActivity> screen, String tag, int id) {
        // An absent tag gives a null fragment and ends in a NullPointerException rather than an
        // assertion.
        DialogFragment fragment = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getView().findViewById(id);
    }

    /** The text of a dialog's body: the first line of the block. */
    private static String text(ViewGroup body) {
        return ((TextView) body.getChildAt(0)).getText().toString();
    }

    /** The next SMS the library sends, its sent result reported as the radio would. */
    private ShadowSmsManager.TextSmsParams sms(int result) {
        ShadowSmsManager manager = shadowOf(SmsManager.getDefault());
        await(() -> manager.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sms = manager.getLastSentTextMessageParams();
        // Cleared so the next sms() waits for a new message instead of returning this one again.
        manager.clearLastSentTextMessageParams();
        // The saved intent goes out as an ordered broadcast whose initial result code is the given
        // result, which the library's sent receiver reads as the radio's outcome.
        app.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, result, null, null);
        return sms;
    }

    private PurchaseResponse response() {
        await(() -> !caller.responses.isEmpty());
        // Idling first lets a second, unexpected response land so the size check can catch it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, caller.responses.size());
        return caller.responses.remove(0);
    }

    @Test
    public void smsPurchaseByTariffGroupConfirmedOnScreenEndsWithTheServersStatus() {
        // The unpaid run goes first: its status brings the registration, so the paid run sees the
        // registered operator and the next-to-last field flips from 1 to 0.
        for (boolean paid : new boolean[]{false, true}) {
            String id = caller.monetization.monetizeMethod("coins", PaymentMethod.SMS, "Gold", "m1");
            // Confirmed before the SMS goes out, so the first status poll already answers paid.
            if (paid) stub.confirm(id);
            ActivityController<MonetizePayActivity> screen = screen(MonetizePayActivity.STATE_CONFIRM);
            assertEquals("Buy for 99.0 RUB: SMS to 7133", text(view(screen, "ConfirmFragment", 1)));
            view(screen, "ConfirmFragment", MonetizePayActivity.ID_BUTTON_CONFIRM_DIALOG_CONFIRM).performClick();
            ShadowSmsManager.TextSmsParams sms = sms(Activity.RESULT_OK);
            assertEquals("7133", sms.getDestinationAddress());
            // Once registered, the operator comes from the registration (MNC as a number).
            assertEquals("P2P;" + id + ";250;" + (paid ? "1;" : "01;") + "356938035643809;9900RUB;1;1117;20318;"
                    + (paid ? 0 : 1) + ";m1", sms.getText());
            PurchaseResponse response = response();
            assertEquals(id, response.getTransactionId());
            assertEquals(paid ? PaymentState.SUCCESS : PaymentState.FAILED, response.getCode());
            assertEquals((paid ? "paid " : "unpaid ") + id, response.getAnswerFromApplicationServer());
            assertTrue(stub.requests().stream().anyMatch(r -> r.contains("payment_status?") && r.contains(id)
                    && r.contains("product_name=R29sZA")));
            // The first status brought the registration; the second purchase no longer asks for it.
            assertEquals(Integer.valueOf(77), AppRegistration.getRegionCode(app));
            // The service closes the pay screen as it hands the response on.
            screen.newIntent(closed());
            assertTrue(screen.get().isFinishing());
        }
    }

    private void assertResponse(String id, PaymentState code, PaymentStateDetails details) {
        PurchaseResponse response = response();
        assertEquals(id, response.getTransactionId());
        assertEquals(code, response.getCode());
        assertEquals(details, response.getDetails());
    }

    /** Answers the library's blocking dialog with the given button; returns its message. */
    private static String answerDialog(int button) {
        // Reset before the click, so a dialog the click itself opens is not wiped.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
        // The message is still readable from the dismissed dialog.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void cancelOnTheConfirmScreenOrDeniedSmsPermissionCancelsThePurchase() {
        String id = caller.monetization.monetizeMethod("coins", PaymentMethod.SMS, "", "");
        view(screen(MonetizePayActivity.STATE_CONFIRM), "ConfirmFragment", MonetizePayActivity.ID_BUTTON_CONFIRM_DIALOG_CANCEL).performClick();
        assertResponse(id, PaymentState.CANCELLED, PaymentStateDetails.PAY_USER_CANCEL);

        // With SEND_SMS denied the library asks the caller Activity for it instead of sending.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        id = caller.monetization.monetizeMethod("coins", PaymentMethod.SMS, "", "");
        ShadowActivity.PermissionsRequest asked = shadowOf(caller).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, asked.requestedPermissions);
        // Robolectric records the request but never answers it; the test delivers the denial
        // itself.
        caller.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Even the positive button ends as a cancellation with SMS_PERMISSIONS_DENIED.
        assertEquals("Allow sending SMS to pay", answerDialog(AlertDialog.BUTTON_POSITIVE));
        assertResponse(id, PaymentState.CANCELLED, PaymentStateDetails.SMS_PERMISSIONS_DENIED);
        // Nothing may be sent after a denial.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void airplaneModeOrNoSimFailsWithTheDialogsReason() {
        // The code reads Settings.System, which a phone answers from Global; Robolectric keeps them apart.
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 1);
        String id = caller.monetization.monetizeMethod("coins", PaymentMethod.SMS, "", "");
        assertEquals("Turn off airplane mode to pay", answerDialog(AlertDialog.BUTTON_NEGATIVE));
        assertResponse(id, PaymentState.FAILED, PaymentStateDetails.FLY_SETTINGS);

        // Settings persist through the test, so airplane mode is turned off before the SIM case.
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        id = caller.monetization.monetizeMethod("coins", PaymentMethod.SMS, "", "");
        assertEquals("Insert a SIM card to pay", answerDialog(AlertDialog.BUTTON_NEGATIVE));
        assertResponse(id, PaymentState.FAILED, PaymentStateDetails.NO_SIM);
        // Neither failure starts a pay screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Like response(), letting the main looper's clock run on 10 s at a time (status polls, timers). */
    private PurchaseResponse responseLater() {
        await(() -> {
            // Each poll moves the main looper's clock 10 s, the status poll step; the Timer
            // follows that clock through instrumentedPackages.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return !caller.responses.isEmpty();
        });
        return response();
    }

    /** Waits until the library waits on a timer of its own (the AOC timeout, the next status poll). */
    private static void awaitTimer() {
        // A task more than 5 s ahead means a long timer is pending; advancing the clock before it
        // is scheduled would run past it.
        await(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 5000);
    }

    /** Buys the group priced at the AOC number 7134, its payment SMS delivered. */
    private String buyWithAoc() {
        String id = caller.monetization.monetizeMethod("gems", PaymentMethod.SMS, "", "");
        // Pending keeps status polls unsettled, so the purchase waits on the AOC step.
        stub.pending(id);
        // No confirm screen is clicked for this group; the first screen later expected is the AOC
        // one.
        assertEquals("7134", sms(Activity.RESULT_OK).getDestinationAddress());
        awaitTimer();
        return id;
    }

    @Test
    public void operatorSmsOpensTheAocScreenWhoseOkRepliesAndGoesOnToTheStatus() {
        String id = buyWithAoc();
        // The operator SMS comes from the number the payment went to.
        Sms.receive(app, "7134", "To pay 45 RUB reply YES");
        ActivityController<MonetizePayActivity> screen = screen(MonetizePayActivity.STATE_AOK);
        // "45 RUB" in the operator text is shown as 45.0 RUB.
        assertEquals("Confirm the payment of 45.0 RUB", text(view(screen, "AokFragment", 1)));
        view(screen, "AokFragment", MonetizePayActivity.ID_BUTTON_AOK_CONFIRM).performClick();
        ShadowSmsManager.TextSmsParams reply = sms(Activity.RESULT_OK);
        assertEquals("7134", reply.getDestinationAddress());
        assertEquals("YES", reply.getText());
        // Confirmed only after YES is sent, so success follows the reply.
        stub.confirm(id);
        PurchaseResponse response = responseLater();
        assertEquals(id, response.getTransactionId());
        assertEquals(PaymentState.SUCCESS, response.getCode());
        // The AOC event may be posted after the response, so it is awaited.
        await(() -> stub.requests().stream().anyMatch(r -> r.startsWith("POST /api3/event/aoc")));
    }

    @Test
    public void aocCancelRepliesNoAndNoOperatorSmsInTimeFails() {
        String id = buyWithAoc();
        Sms.receive(app, "7134", "To pay 45 RUB reply YES");
        view(screen(MonetizePayActivity.STATE_AOK), "AokFragment", MonetizePayActivity.ID_BUTTON_AOK_CANCEL).performClick();
        assertEquals("NO", sms(Activity.RESULT_OK).getText());
        assertResponse(id, PaymentState.CANCELLED, PaymentStateDetails.AOC_USER_CANCEL);

        id = buyWithAoc();
        // No operator SMS arrives; advancing the clock lets the AOC timeout fire.
        PurchaseResponse response = responseLater();
        assertEquals(id, response.getTransactionId());
        assertEquals(PaymentState.FAILED, response.getCode());
        assertEquals(PaymentStateDetails.AOC_TIMEOUT, response.getDetails());
    }

    @Test
    public void serversTransactionSmsSettlesThePurchaseAndStoresItsRegistration() {
        String id = caller.monetization.monetizeMethod("coins", PaymentMethod.SMS, "", "");
        stub.pending(id);
        view(screen(MonetizePayActivity.STATE_CONFIRM), "ConfirmFragment", MonetizePayActivity.ID_BUTTON_CONFIRM_DIALOG_CONFIRM).performClick();
        sms(Activity.RESULT_OK);
        awaitTimer();
        // The same text from any number but the settings' request_sn settles nothing.
        Sms.receive(app, "+79991234567", "4;" + id + ";R(79005556677;66;1;250;1)>ok");
        // Idle so any handling of the foreign SMS has run before asserting nothing settled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(caller.responses.isEmpty());
        // Worked example: R(79001112233;55;...) stores phone 79001112233 and region 55; the text
        // after '>' becomes the server answer, and the leading 4 settles as SUCCESS.
        Sms.receive(app, "7100", "4;" + id + ";R(79001112233;55;1;250;1)>Thank you");
        PurchaseResponse response = response();
        assertEquals(id, response.getTransactionId());
        assertEquals(PaymentState.SUCCESS, response.getCode());
        assertEquals("Thank you", response.getAnswerFromApplicationServer());
        AppRegistration registration = AppRegistration.getInstanceCache(app);
        assertEquals("79001112233", registration.getPhoneNumber());
        assertEquals(Integer.valueOf(55), registration.getRegionCode());

        // Also when it comes while the AOC step still waits for the operator.
        id = buyWithAoc();
        // A leading 2 settles as FAILED, without the operator SMS or the AOC timeout.
        Sms.receive(app, "7100", "2;" + id + ">Not paid");
        response = response();
        assertEquals(id, response.getTransactionId());
        assertEquals(PaymentState.FAILED, response.getCode());
        assertEquals("Not paid", response.getAnswerFromApplicationServer());
    }

    @Test
    public void paymentSmsNotSentOrNoFinalStatusInTimeFails() {
        String id = caller.monetization.monetizeMethod("coins", PaymentMethod.SMS, "", "");
        view(screen(MonetizePayActivity.STATE_CONFIRM), "ConfirmFragment", MonetizePayActivity.ID_BUTTON_CONFIRM_DIALOG_CONFIRM).performClick();
        // A failed send ends the purchase at once, with no status polling.
        sms(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertResponse(id, PaymentState.FAILED, PaymentStateDetails.SMS_DELIVERY_FAILED);

        String pending = caller.monetization.monetizeMethod("coins", PaymentMethod.SMS, "", "");
        stub.pending(pending);
        // Consumes the close start left by the failed purchase, so screen() gets the new confirm
        // screen.
        closed();
        view(screen(MonetizePayActivity.STATE_CONFIRM), "ConfirmFragment", MonetizePayActivity.ID_BUTTON_CONFIRM_DIALOG_CONFIRM).performClick();
        sms(Activity.RESULT_OK);
        assertEquals(PaymentStateDetails.TRANSACTION_RESPONSE_TIMEOUT, responseLater().getDetails());
        // Asked at once, then every 10 s for payment_timeout_sec (60).
        assertEquals(7, stub.requests().stream().filter(r -> r.contains("payment_status?") && r.contains(pending)).count());
    }

    /** The caller stops and starts again while the library's dialog shows: it is hidden, then shown again. */
    private void stopAndStartWithTheDialog() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        caller.monetization.onStop();
        // Stopping hides the same dialog instance without dismissing it; starting shows it again.
        assertFalse(dialog.isShowing());
        caller.monetization.onStart();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aBlockingDialogShowsAgainWhenTheCallerStartsAgain() {
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 1);
        String id = caller.monetization.monetizeMethod("coins", PaymentMethod.SMS, "", "");
        stopAndStartWithTheDialog();
        assertEquals("Turn off airplane mode to pay", answerDialog(AlertDialog.BUTTON_NEGATIVE));
        assertResponse(id, PaymentState.FAILED, PaymentStateDetails.FLY_SETTINGS);

        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0);
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        id = caller.monetization.monetizeMethod("coins", PaymentMethod.SMS, "", "");
        ShadowActivity.PermissionsRequest asked = shadowOf(caller).getLastRequestedPermission();
        // The denial is delivered first so the permission dialog is the one that is up across stop
        // and start.
        caller.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        stopAndStartWithTheDialog();
        assertEquals("Allow sending SMS to pay", answerDialog(AlertDialog.BUTTON_POSITIVE));
        assertResponse(id, PaymentState.CANCELLED, PaymentStateDetails.SMS_PERMISSIONS_DENIED);
    }

    @Test
    public void aTimerResetWhileRunningCountsOnFromTheReset() {
        List<Long> ticks = new ArrayList<>();
        Timer timer = new Timer(new android.os.Handler(Looper.getMainLooper()), 1000, 5000);
        timer.addTimerListener((millis, complete) -> ticks.add(millis));
        timer.run();
        // One 1000 ms tick has been reported before the reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        timer.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        timer.stop();
        // Without the reset restarting the count the second tick would read 2000.
        assertEquals(Arrays.asList(1000L, 1000L), ticks);
    }
}
