package com.belvaren.monetize.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.entity.transact.BaseTransaction;
import com.belvaren.monetize.entity.transact.Transactions;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.handlers.transact.TransactionHandler;
import com.belvaren.monetize.tree.ScenariosPaymentTreeFactory;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.util.Utils;
import com.belvaren.monetize.view.MonetizePayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import stubs.BillingStub;

/** Purchases by amount, mobile commerce, without a SIM, by scenario, and restore, from a caller's Activity. */
@RunWith(RobolectricTestRunner.class)
public class OtherPurchaseTest {
    private Application app;
    private TelephonyManager phone;
    private BillingStub stub;
    private ShadowSmsManager sms;
    private MonetizeService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        phone = app.getSystemService(TelephonyManager.class);
        // The MCC is 250 and the MNC is 01; these appear in the SMS text below as "250;01".
        shadowOf(phone).setSimOperator("25001");
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS);
        // Process-wide state outlives Robolectric's per-test application.
        sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        new Settings().onInstanceDirty();
        new AppRegistration().onInstanceDirty();
        ServiceUtils.setBestMCC(app, "");
        ServiceUtils.setBestMNC(app, "");
        ResponseCache.getInstance(app).clear();
        // Port 0 leaves the choice of a free port to the stub; serve reads the real one back
        // through port().
        serve(BillingStub.start(0));
    }

    /** Points the library's requests at this stand-in. */
    private void serve(BillingStub started) {
        stub = started;
        // These standard JDK properties send every HttpURLConnection request through the stub as a
        // proxy, so the library's own URLs stay unchanged and the stub records each request line.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
    }

    @After
    public void tearDown() {
        // Its receivers would otherwise outlive the test in the process-wide LocalBroadcastManager
        // and take the next tests' screen answers too.
        if (service != null) service.onDestroy();
        stub.stop();
        // Cleared so that a later test in the same JVM never sends requests to this stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A caller's activity, created; the service is created as Android creates it for the first bind. */
    private ActivityController<BillingCallerActivity> caller() {
        // The service is created only once per test, so every caller in the test binds to the same
        // instance and tearDown destroys exactly that one.
        if (service == null) {
            service = Robolectric.buildService(MonetizeService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonetizeService.class), service.onBind(null));
        }
        return Robolectric.buildActivity(BillingCallerActivity.class).create();
    }

    private BillingCallerActivity startCaller() {
        BillingCallerActivity caller = caller().start().get();
        await(() -> caller.initEvents.contains("initialised"));
        return caller;
    }

    /** Runs the main looper with its clock following real time until done. */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Each round advances the looper clock by 10 ms and then sleeps 10 ms of real time.
            // Background threads talking to the stub keep pace, and posted delays fall due about
            // when they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Checked after each step, so a condition never met fails after about 20 s instead of
            // hanging the suite.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the payment of this transaction is reported made, then lets its next step start waiting. */
    private void awaitPaid(String id) {
        await(() -> requested("POST /api3/event/pay ", "event_id=" + id));
        // The extra 300 ms of real time also advances the looper clock the same amount through
        // await.
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    private static void assertEnds(PurchaseResponse response, PaymentState state, PaymentStateDetails details) {
        assertEquals(state, response.getCode());
        assertEquals(details, response.getDetails());
    }

    private static PurchaseResponse awaitResponse(BillingCallerActivity caller, String id) {
        await(() -> caller.responses.stream().anyMatch(r -> id.equals(r.getTransactionId())));
        // Only the first response for the id is returned; any later ones are ignored.
        return caller.responses.stream().filter(r -> id.equals(r.getTransactionId())).findFirst().get();
    }

    @Test
    public void amountAndCurrencyBuyTheNearestLocalTariffElseBadAmountOrTariffNotFound() {
        BillingCallerActivity caller = startCaller();
        // 50 US cents are 4500 RUB cents at the server's rate: the tariff 45 RUB by SMS to 7134.
        String id = caller.monetization.monetizeMethod(50, "USD", "gems", "m1");
        await(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals("7134", sms.getLastSentTextMessageParams().getDestinationAddress());
        // The 4500RUB field holds the converted amount, not the 50 USD cents asked for.
        assertTrue(sms.getLastSentTextMessageParams().getText().matches("P2P;" + id + ";250;01;.*;4500RUB;.*m1"));

        // A zero amount fails at once with BAD_AMOUNT and never reaches the tariff search.
        assertEnds(awaitResponse(caller, caller.monetization.monetizeMethod(0, "RUB", "gems", "m2")),
                PaymentState.FAILED, PaymentStateDetails.BAD_AMOUNT);
        // 70 RUB is more than 10 % from every tariff (45, 50, 99 RUB).
        PurchaseResponse far = awaitResponse(caller, caller.monetization.monetizeMethod(7000, "RUB", "gems", "m3"));
        assertEnds(far, PaymentState.FAILED, PaymentStateDetails.TARIFF_NOT_FOUND);
        // The caller's meta info comes back even on a failed purchase.
        assertEquals("m3", far.getMetaInfo());
    }

    /** Reports the last SMS as sent, as the radio would. */
    private void smsSent() {
        Intent sent = shadowOf(sms.getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        // Sent as an ordered broadcast with RESULT_OK as its result code, because receivers of the
        // sent intent read the result code to learn whether the SMS went out.
        app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
    }

    private boolean requested(String... parts) {
        // A match needs every part in one single recorded request; parts spread over several
        // requests do not count.
        return stub.requests().stream().anyMatch(r -> Arrays.stream(parts).allMatch(r::contains));
    }

    @Test
    public void mobileCommerceSendsMcpaySmsUntilRegisteredThenTheSignedHttpPaymentAndAsksTheStatus() {
        // The MNC 02 shows up as "250;02" in the mcpay text.
        shadowOf(phone).setSimOperator("25002");
        BillingCallerActivity caller = startCaller();
        String bySms = caller.monetization.monetizeMethod(10000, "RUB", "gold", "m1", PaymentMethod.MCOMMERCE);
        await(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals("7100", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(sms.getLastSentTextMessageParams().getText().matches("mcpay 1001;" + bySms + ";250;02;.*;10000RUB;.*;1;m1"));
        smsSent();
        awaitPaid(bySms);
        // The operator asks to confirm; the library then asks the server, which has no payment.
        app.sendBroadcast(MonetizationTest.smsReceived("7100", "To pay 100 RUB reply YES"));
        assertEquals(PaymentState.FAILED, awaitResponse(caller, bySms).getCode());
        assertTrue(requested("GET /api3/payment_status?", "event_id=" + bySms, "payment_method=MCOMMERCE", "product_name=Z29sZA"));

        new AppRegistration("79001234567", 77, 0, 250, 2).rewriteJsonObject(app);
        String byHttp = caller.monetization.monetizeMethod(10000, "RUB", "gold", "m2", PaymentMethod.MCOMMERCE);
        // Confirmed before the purchase asks, so the stub reports this payment as made.
        stub.confirm(byHttp);
        await(() -> requested("POST /api3/Pay/MCommerce", "msisdn=79001234567&eventId=" + byHttp));
        awaitPaid(byHttp);
        app.sendBroadcast(MonetizationTest.smsReceived("7100", "To pay 100 RUB reply YES"));
        PurchaseResponse paid = awaitResponse(caller, byHttp);
        assertEquals(PaymentState.SUCCESS, paid.getCode());
        assertEquals(PaymentMethod.MCOMMERCE, paid.getPaymentMethod());
        // Paid over HTTP: no SMS since the first purchase's.
        assertTrue(sms.getLastSentTextMessageParams().getText().startsWith("mcpay 1001;" + bySms));
    }

    /** The event ids of the reservations asked for so far. */
    private List<String> reservations() {
        return stub.requests().stream().filter(r -> r.startsWith("GET /api3/reservation?"))
                .map(r -> r.replaceAll(".*event_id=([^&]*).*", "$1")).collect(Collectors.toList());
    }

    /** The library's pay screen, started as Android would from the last intent for this stage. */
    private MonetizePayActivity payScreen(int stage) {
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains every started intent and keeps the last one whose stage matches. Intents
            // without the extra count as stage 0.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getIntExtra(MonetizePayActivity.EXTRA_STAGE_STATE, 0) == stage) found[0] = i;
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(MonetizePayActivity.class, found[0]).setup().get();
    }

    /** The reservation screen, once it shows a reserved number. */
    private Dialog reservationDialog() {
        MonetizePayActivity screen = payScreen(MonetizePayActivity.STATE_RESERVATION);
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ReservationFragment")).getDialog();
        // View 9 holds the price text shown below. Its "Send " prefix appears only once a number
        // has been reserved.
        await(() -> ((TextView) dialog.findViewById(9)).getText().toString().startsWith("Send "));
        return dialog;
    }

    @Test
    public void withoutSimTheReservationScreenShowsTheReservedNumberPriceAndCountdownAndChecksThePayment() {
        BillingCallerActivity caller = startCaller();
        // The SIM becomes unknown only after init, so only the purchase sees a phone without one.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
        String id = caller.monetization.monetizeMethod("coins");
        Dialog dialog = reservationDialog();
        Spinner countries = dialog.findViewById(2);
        Spinner operators = dialog.findViewById(3);
        assertEquals("Russia", countries.getSelectedItem().toString());
        assertEquals(2, operators.getCount());
        assertEquals("South Mobile", operators.getItemAtPosition(1).toString());
        TextView price = dialog.findViewById(9);
        assertTrue(price.getText().toString().matches("Send \\d{5} to 7133\nPrice: 99.0 RUB"));
        await(() -> ((TextView) dialog.findViewById(8)).getText().length() > 0);
        // The payment is made from another phone: each reservation made so far is paid.
        reservations().forEach(stub::confirm);
        dialog.findViewById(5).performClick();
        PurchaseResponse paid = awaitResponse(caller, id);
        assertEquals(PaymentState.SUCCESS, paid.getCode());
        // The status request carries the reserved number's MNC 01 and MCC 250.
        assertTrue(reservations().stream().anyMatch(e -> requested("GET /api3/payment_status?", "event_id=" + e, "MNC=01&MCC=250")));
    }

    @Test
    public void withoutSimCancelGivesCancelledAndAnExpiredReservationReservationTimeout() {
        BillingCallerActivity caller = startCaller();
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
        String cancelled = caller.monetization.monetizeMethod("coins");
        reservationDialog().cancel();
        assertEnds(awaitResponse(caller, cancelled), PaymentState.CANCELLED, PaymentStateDetails.PAY_USER_CANCEL);

        String late = caller.monetization.monetizeMethod("coins");
        Spinner operators = reservationDialog().findViewById(3);
        // Both operators must be loaded before one of them can be selected.
        await(() -> operators.getCount() == 2);
        // The second operator's numbers are reserved for 2 seconds only.
        operators.setSelection(1);
        await(() -> requested("GET /api3/reservation?", "mnc=20"));
        assertEnds(awaitResponse(caller, late), PaymentState.FAILED, PaymentStateDetails.RESERVATION_TIMEOUT);
    }

    @Test
    public void aScenarioTriesItsStepsInOrderGoingOnAfterAFailedOneAndAnUnknownScenarioIsNotFound() {
        shadowOf(phone).setSimOperator("25002");
        BillingCallerActivity caller = startCaller();
        // 5 RUB is too little for mobile commerce (BAD_AMOUNT), and no SMS tariff is near it.
        String id = caller.monetization.monetizeMethod(500, "RUB", "gold", "m1", "choice");
        PurchaseResponse last = awaitResponse(caller, id);
        assertEquals(PaymentMethod.SMS, last.getPaymentMethod());
        assertEnds(last, PaymentState.FAILED, PaymentStateDetails.TARIFF_NOT_FOUND);
        // Each step sends its pay_init event on a thread of its own, so they may arrive in either order.
        await(() -> requested("pay_init", "payment_method=SMS") && requested("pay_init", "payment_method=MCOMMERCE"));
        assertEquals(Arrays.asList("MCOMMERCE", "SMS"), stub.requests().stream().filter(r -> r.contains("pay_init"))
                .map(r -> r.replaceAll(".*payment_method=([A-Z]*).*", "$1")).sorted().collect(Collectors.toList()));

        assertEnds(awaitResponse(caller, caller.monetization.monetizeMethod(500, "RUB", "gold", "m2", "nosuch")),
                PaymentState.FAILED, PaymentStateDetails.SCENARIO_NOT_FOUND);
        // Exactly two responses arrive, one per purchase. The failed mobile commerce step inside
        // the scenario is never reported on its own.
        assertEquals(2, caller.responses.size());
    }

    @Test
    public void theChooseMethodDialogHandsTheChosenMethodOnAndCancellingItChoosesNone() {
        BillingCallerActivity caller = startCaller();
        String chosen = Utils.generateTransactionId();
        caller.monetization.addTask(ScenariosPaymentTreeFactory.class, new PayMethodArgsWrapper(chosen,
                PayMethodArgsWrapper.VAL_PAYMENT_TYPE_AMOUNT_N_CURRENCY, "gold", "RUB", 5000, "", "m1", PaymentMethod.MCOMMERCE, "choice").toBundle());
        AlertDialog dialog = (AlertDialog) chooseDialog();
        // Position 1 is SMS, and position 0 is the other method, mobile commerce.
        assertEquals("SMS", dialog.getListView().getItemAtPosition(1));
        shadowOf(dialog.getListView()).performItemClick(1);
        // SMS without a tariff goes on through a number reserved for the messenger.
        await(() -> requested("GET /api3/reservation?event_id=" + chosen + "&", "payment_method=SMS"));
        // Mobile commerce likewise, with its own confirmation settings (none needed).
        String mc = Utils.generateTransactionId();
        caller.monetization.addTask(ScenariosPaymentTreeFactory.class, new PayMethodArgsWrapper(mc,
                PayMethodArgsWrapper.VAL_PAYMENT_TYPE_AMOUNT_N_CURRENCY, "gold", "RUB", 5000, "", "m3", PaymentMethod.SMS, "choice").toBundle());
        shadowOf(((AlertDialog) chooseDialog()).getListView()).performItemClick(0);
        await(() -> requested("GET /api3/reservation?event_id=" + mc + "&", "payment_method=MCOMMERCE"));

        String none = Utils.generateTransactionId();
        caller.monetization.addTask(ScenariosPaymentTreeFactory.class, new PayMethodArgsWrapper(none,
                PayMethodArgsWrapper.VAL_PAYMENT_TYPE_AMOUNT_N_CURRENCY, "gold", "RUB", 5000, "", "m2", PaymentMethod.SMS, "choice").toBundle());
        // Cancelling this dialog ends in PAYMENT_METHOD_UNAVAILABLE, not in CANCELLED as
        // cancelling the reservation screen does.
        chooseDialog().cancel();
        assertEnds(awaitResponse(caller, none), PaymentState.FAILED, PaymentStateDetails.PAYMENT_METHOD_UNAVAILABLE);
    }

    @Test
    public void aScenarioWithoutTheChoiceScreenGoesOnWithItsFirstStep() {
        BillingCallerActivity caller = startCaller();
        // Past its progress screen, with the scenario's step: SMS.
        String direct = Utils.generateTransactionId();
        caller.monetization.addTask(ScenariosPaymentTreeFactory.class, new PayMethodArgsWrapper(direct,
                PayMethodArgsWrapper.VAL_PAYMENT_TYPE_AMOUNT_N_CURRENCY, "gold", "RUB", 5000, "", "m4", PaymentMethod.MCOMMERCE, "default").toBundle());
        ((DialogFragment) payScreen(MonetizePayActivity.STATE_CONFIRM).getSupportFragmentManager().findFragmentByTag("ConfirmFragment"))
                .getView().findViewById(MonetizePayActivity.ID_BUTTON_CONFIRM_DIALOG_CONFIRM).performClick();
        // The SMS is checked for null first, because no SMS may have been sent yet.
        await(() -> sms.getLastSentTextMessageParams() != null && sms.getLastSentTextMessageParams().getText().startsWith("P2P;" + direct));
    }

    private Dialog chooseDialog() {
        MonetizePayActivity screen = payScreen(MonetizePayActivity.STATE_CHOOSE_PAYMENT_METHOD);
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ChooseFragment")).getDialog();
    }

    /** A caller that keeps what the library restores to it, started. */
    private ActivityController<BillingCallerActivity> restoringCaller(List<PurchaseResponse> restored) {
        ActivityController<BillingCallerActivity> caller = caller();
        // Set before start, so the listener is already in place when the restore that follows init
        // arrives.
        caller.get().monetization.setRestoreTransactionListener(restored::addAll);
        return caller.start();
    }

    @Test
    public void anUnfinishedTransactionIsResumedAtInitRestoredAsPendingThenWithTheOutcomeThatCameWhileNoClientListened() {
        // An earlier run stored its settings and left a purchase unsettled; its server is away.
        Settings.newInstanceByAssets(app).createJsonObject(app);
        String pending = Utils.generateTransactionId();
        Transactions stored = Transactions.getInstance(app);
        stored.getTransactions().add(new BaseTransaction(new PayMethodArgsWrapper(pending,
                PayMethodArgsWrapper.VAL_PAYMENT_TYPE_TARIFF_GROUP_NAME, "", "RUB", 9900, "coins", "m1", PaymentMethod.SMS, "default"),
                new PurchaseResponse(PaymentMethod.SMS, PaymentState.UNDEFINED, PaymentStateDetails.NO_DETAILS, pending, "m1", "", "coins")));
        stored.rewriteJsonObject(app);
        // With the stub stopped, the transaction resumed at init cannot learn its outcome and
        // stays UNDEFINED.
        stub.stop();
        ActivityController<BillingCallerActivity> first = caller().start();
        await(() -> first.get().initEvents.contains("initialised"));
        // Stopped so that this caller receives nothing more, which the check further below relies
        // on.
        first.stop();
        List<PurchaseResponse> restored = new CopyOnWriteArrayList<>();
        ActivityController<BillingCallerActivity> second = restoringCaller(restored);
        await(() -> !restored.isEmpty());
        assertEquals(pending, restored.get(0).getTransactionId());
        assertEquals(PaymentState.UNDEFINED, restored.get(0).getCode());
        second.stop();

        // A new stub is started on a new port, and serve points the proxy properties at it.
        serve(BillingStub.start(0));
        stub.confirm(pending);
        // The transaction resumed at init asks again after its interval, while no client listens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TransactionHandler.POLLING_INTERVAL_MS));
        await(() -> ResponseCache.getInstance(app).getPurchaseResponse(pending) != null);
        // The outcome goes only into the cache, because no client is listening.
        assertTrue(first.get().responses.isEmpty());
        restored.clear();
        restoringCaller(restored);
        await(() -> !restored.isEmpty());
        assertEquals(PaymentState.SUCCESS, restored.get(0).getCode());
        assertEquals(pending, restored.get(0).getTransactionId());
    }

    /** A purchase of 50 RUB of gold through the scenario with the choose-method dialog; returns its id. */
    private static String choiceTask(BillingCallerActivity caller) {
        String id = Utils.generateTransactionId();
        caller.monetization.addTask(ScenariosPaymentTreeFactory.class, new PayMethodArgsWrapper(id,
                PayMethodArgsWrapper.VAL_PAYMENT_TYPE_AMOUNT_N_CURRENCY, "gold", "RUB", 5000, "", "m1", PaymentMethod.SMS, "choice").toBundle());
        return id;
    }

    @Test
    public void aMethodChosenInTheDialogWhenTheSimIsNoLongerReadyIsPaidThroughTheReservation() {
        BillingCallerActivity caller = startCaller();
        String id = choiceTask(caller);
        AlertDialog choose = (AlertDialog) chooseDialog();
        // The SIM stops being ready while the dialog is open, after the method list has already
        // been built.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
        shadowOf(choose.getListView()).performItemClick(1);
        Dialog dialog = reservationDialog();
        reservations().forEach(stub::confirm);
        dialog.findViewById(5).performClick();
        assertEquals(PaymentState.SUCCESS, awaitResponse(caller, id).getCode());
    }

    @Test
    public void aReservationStageReachingTheShownConfirmScreenShowsTheReservationScreenThere() {
        BillingCallerActivity caller = startCaller();
        caller.monetization.monetizeMethod("coins");
        MonetizePayActivity screen = payScreen(MonetizePayActivity.STATE_CONFIRM);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
        caller.monetization.monetizeMethod("coins");
        Intent[] reservation = new Intent[1];
        await(() -> (reservation[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Delivered to the screen already shown, as Android does for an activity that is already
        // running, instead of starting a second screen.
        new Instrumentation().callActivityOnNewIntent(screen, reservation[0]);
        // Runs the pending fragment transactions, so the reservation fragment is added before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("ReservationFragment"));
        // The confirm fragment stays in place beside the reservation fragment.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("ConfirmFragment"));
    }

    @Test
    public void theMessengerReservationsStatusIsAskedWithTheReservationsOperator() {
        BillingCallerActivity caller = startCaller();
        String id = choiceTask(caller);
        shadowOf(((AlertDialog) chooseDialog()).getListView()).performItemClick(1);
        MonetizePayActivity confirm = payScreen(MonetizePayActivity.STATE_CONFIRM);
        // The phone moved to another network after the number was reserved.
        shadowOf(phone).setSimOperator("25002");
        ((DialogFragment) confirm.getSupportFragmentManager().findFragmentByTag("ConfirmFragment"))
                .getView().findViewById(MonetizePayActivity.ID_BUTTON_CONFIRM_DIALOG_CONFIRM).performClick();
        await(() -> requested("GET /api3/payment_status?", "event_id=" + id));
        // The status request uses the MCC and MNC the number was reserved under, not the phone's
        // new 02.
        assertTrue(requested("GET /api3/payment_status?", "event_id=" + id, "MNC=01&MCC=250"));
    }
}
