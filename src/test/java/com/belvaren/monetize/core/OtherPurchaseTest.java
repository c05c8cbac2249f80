package com.belvaren.monetize.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.util.ServiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.BillingStub;

/** Purchases by amount, mobile commerce, without a SIM, by scenario, and restore, from a caller's Activity. */
@RunWith(RobolectricTestRunner.class)
public class OtherPurchaseTest {
    private Application app;
    private TelephonyManager phone;
    private BillingStub stub;
    private ShadowSmsManager sms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        stub = BillingStub.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        new Settings().onInstanceDirty();
        new AppRegistration().onInstanceDirty();
        ServiceUtils.setBestMCC(app, "");
        ServiceUtils.setBestMNC(app, "");
        phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setSimOperator("25001");
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS);
        sms = shadowOf(SmsManager.getDefault());
    }

    @After
    public void tearDown() {
        stub.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private BillingCallerActivity startCaller() {
        MonetizeService service = Robolectric.buildService(MonetizeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonetizeService.class), service.onBind(null));
        BillingCallerActivity caller = Robolectric.buildActivity(BillingCallerActivity.class).setup().get();
        await(() -> caller.initEvents.contains("initialised"));
        return caller;
    }

    /** Runs the main looper with its clock following real time until done. */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    private static PurchaseResponse awaitResponse(BillingCallerActivity caller, String id) {
        await(() -> caller.responses.stream().anyMatch(r -> id.equals(r.getTransactionId())));
        return caller.responses.stream().filter(r -> id.equals(r.getTransactionId())).findFirst().get();
    }

    @Test
    public void amountAndCurrencyBuyTheNearestLocalTariffElseBadAmountOrTariffNotFound() {
        BillingCallerActivity caller = startCaller();
        // 50 US cents are 4500 RUB cents at the server's rate: the tariff 45 RUB by SMS to 7134.
        String id = caller.monetization.monetizeMethod(50, "USD", "gems", "m1");
        await(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals("7134", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(sms.getLastSentTextMessageParams().getText().matches("P2P;" + id + ";250;01;.*;4500RUB;.*m1"));

        PurchaseResponse bad = awaitResponse(caller, caller.monetization.monetizeMethod(0, "RUB", "gems", "m2"));
        assertEquals(PaymentState.FAILED, bad.getCode());
        assertEquals(PaymentStateDetails.BAD_AMOUNT, bad.getDetails());
        // 70 RUB is more than 10 % from every tariff (45, 50, 99 RUB).
        PurchaseResponse far = awaitResponse(caller, caller.monetization.monetizeMethod(7000, "RUB", "gems", "m3"));
        assertEquals(PaymentStateDetails.TARIFF_NOT_FOUND, far.getDetails());
        assertEquals("m3", far.getMetaInfo());
    }

    /** Reports the last SMS as sent, as the radio would. */
    private void smsSent() {
        Intent sent = shadowOf(sms.getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
    }

    private boolean requested(String... parts) {
        return stub.requests().stream().anyMatch(r -> Arrays.stream(parts).allMatch(r::contains));
    }

    @Test
    public void mobileCommerceSendsMcpaySmsUntilRegisteredThenTheSignedHttpPaymentAndAsksTheStatus() {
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
        assertTrue(requested("GET /api3/payment_status?", "event_id=" + bySms, "payment_method=MCOMMERCE"));

        new AppRegistration("79001234567", 77, 0, 250, 2).rewriteJsonObject(app);
        String byHttp = caller.monetization.monetizeMethod(10000, "RUB", "gold", "m2", PaymentMethod.MCOMMERCE);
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
}
