package com.belvaren.monetize.core;

import static org.junit.Assert.*;
import static com.belvaren.monetize.core.BillingPhone.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.belvaren.monetize.entity.args.OnlyTransactionArgWrapper;
import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.entity.settings.Expiring;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.handlers.HappyEndHandler;
import com.belvaren.monetize.handlers.PurchaseErrorHandler;
import com.belvaren.monetize.handlers.init.SendRegisterSmsHandler;
import com.belvaren.monetize.parsing.JacksonShared;
import com.belvaren.monetize.receivers.TransactionSmsParser;
import com.belvaren.monetize.sms.SmsParsingResultWrapper;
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
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.BillingStub;

/** The billing library's init, look-ups and tasks, driven from a caller's Activity with the stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class MonetizationTest {
    private Application app;
    private TelephonyManager phone;
    private BillingStub stub;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        stub = BillingStub.start(0);
        phone = BillingPhone.setUp(app, stub);
        // EVENTS is static, so it is emptied before each test.
        EVENTS.clear();
    }

    @After
    public void tearDown() {
        stub.stop();
        // Cleared so later tests do not send through a stopped stub's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A service created as Android creates it for a bind, then the caller's activity started. */
    private BillingCallerActivity startCaller() {
        // The service is bound before the activity starts, so onStart finds it.
        BillingPhone.bindService(app);
        return Robolectric.buildActivity(BillingCallerActivity.class).setup().get();
    }

    private BillingCallerActivity startInitialised() {
        BillingCallerActivity caller = startCaller();
        await(() -> caller.initEvents.contains("initialised"));
        return caller;
    }

    @Test
    public void firstStartStoresSettingsRefreshedFromServerAndSecondStartReusesThem() {
        assertFalse(Settings.isAnySettingsIntoDb(app));
        BillingCallerActivity first = startInitialised();
        assertEquals(Arrays.asList("started", "initialised"), first.initEvents);
        assertTrue(stub.requests().toString(), stub.requests().stream()
                .anyMatch(r -> r.startsWith("GET /api3/get_settings?setting=1023&promotion=1001&ver=20318&mcc=250&mnc=01")));
        // The server's tariff for this operator, not the 50.0 RUB of assets/settings.json.
        assertEquals("99.0 RUB", first.monetization.getPriceTariffGroup("coins"));

        // With the stub stopped, the second start can only use the settings stored by the first.
        stub.stop();
        BillingCallerActivity second = startInitialised();
        assertEquals("99.0 RUB", second.monetization.getPriceTariffGroup("coins"));
    }

    @Test
    public void withoutServerTheAssetSettingsAreStoredAndInitStillEnds() {
        // With no server, init must fall back to the bundled asset settings and still report
        // initialised.
        stub.stop();
        BillingCallerActivity caller = startInitialised();
        assertEquals("50.0 RUB", caller.monetization.getPriceTariffGroup("coins"));
        assertEquals("Pay $price $currency by SMS to $phone?", caller.monetization.getTextPurchaseDialog());
    }

    @Test
    public void lookUpsAnswerFromStoredSettingsAndNullBeforeAny() {
        // Created but never started, so no settings exist and every look-up is empty.
        Monetization before = Robolectric.buildActivity(BillingCallerActivity.class).create().get().monetization;
        assertNull(before.getPriceTariffGroup("coins"));
        assertNull(before.getNameTariffGroup("coins"));
        assertNull(before.getTextPurchaseDialog());
        assertFalse(before.isPayMethodExist(PaymentMethod.SMS));
        assertFalse(Monetize.isPaymentMethodExists(app, PaymentMethod.SMS));

        Monetization m = startInitialised().monetization;
        assertEquals("coins", m.getNameTariffGroup("coins"));
        assertNull(m.getNameTariffGroup("stars"));
        assertNull(m.getPriceTariffGroup("stars"));
        // 50 US cents are 4500 RUB cents at the server's rate; the nearest tariff is 4500.
        assertEquals("45.0 RUB", m.getPriceTariffGroup("gems"));
        assertEquals("Buy for $price $currency: SMS to $phone", m.getTextPurchaseDialog());
        assertTrue(m.isPayMethodExist(PaymentMethod.SMS));
        assertFalse(m.isPayMethodExist(PaymentMethod.MCOMMERCE));
        assertTrue(m.isPaymentsAvailable(app));
        // With no SIM, payments are unavailable even though settings are stored.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(m.isPaymentsAvailable(app));
    }

    @Test
    public void addTaskRunsTheTreeInTheServiceAndItsResponseReachesTheCaller() {
        BillingCallerActivity caller = startInitialised();
        String id = Utils.generateTransactionId();
        caller.monetization.addTask(InfoTreeFactory.class, new OnlyTransactionArgWrapper(id).toBundle());
        // The tree runs in the service; its response comes back to the caller's list.
        await(() -> !caller.responses.isEmpty());
        PurchaseResponse response = caller.responses.get(0);
        assertEquals(id, response.getTransactionId());
        assertEquals(PaymentState.INFORMATION, response.getCode());
        assertEquals("hello from the tree", response.getAnswerFromApplicationServer());
    }

    @Test
    public void aTaskCachedBeforeConnectingRunsWhenTheServiceIsReady() {
        startInitialised();
        // Created but not started: the task is requested before the caller connects and runs after
        // start().
        ActivityController<BillingCallerActivity> later = Robolectric.buildActivity(BillingCallerActivity.class).create();
        String id = Utils.generateTransactionId();
        later.get().monetization.monetizeMethod(InfoTreeFactory.class, new OnlyTransactionArgWrapper(id).toBundle(), false);
        later.start();
        await(() -> !later.get().responses.isEmpty());
        assertEquals(id, later.get().responses.get(0).getTransactionId());
    }

    @Test
    public void smsResultsScreenAnswersAndIncomingSmsReachTheWaitingHandler() {
        BillingCallerActivity caller = startInitialised();
        String id = Utils.generateTransactionId();
        caller.monetization.addTask(WaitingTreeFactory.class, new OnlyTransactionArgWrapper(id).toBundle());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals("7132", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("ping", sms.getLastSentTextMessageParams().getText());

        // The sent-intent is replayed with RESULT_OK, as the platform does when the SMS leaves the
        // phone.
        Intent sent = shadowOf(sms.getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        await(() -> EVENTS.contains("SMS_DELIVERY_OK"));

        // Acts as the user confirming the payment dialog.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MonetizePayActivity.ACTION_CONFIRM_DIALOG_USER)
                .putExtra(MonetizePayActivity.EXTRA_CONFIRM_DIALOG_USER, SystemEventType.UI_CONFIRM_PAY_DIALOG_USER_CONFIRM.name()));
        await(() -> EVENTS.contains("UI_CONFIRM_PAY_DIALOG_USER_CONFIRM"));

        // The operator's reply must reach the waiting handler through TransactionSmsParser.
        app.sendBroadcast(smsReceived("7100", "4;" + id + ">paid"));
        await(() -> EVENTS.contains("INCOMING_SMS " + TransactionSmsParser.NAME + " 7100"));
        // A handler waiting for the operator's SMS also reports it to the server.
        await(() -> stub.requests().stream().anyMatch(r -> r.startsWith("POST /api3/event/sms") && r.contains("from=7100")));
    }

    @Test
    public void bestOperatorPrefersTheStoredOverrideAndImeiNeedsThePermission() {
        ServiceUtils utils = new ServiceUtils(app);
        // No override is stored, so the SIM operator 25001 splits into MCC 250 and MNC 01.
        assertEquals("250", utils.getBestMcc());
        assertEquals("01", utils.getBestMnc());
        ServiceUtils.setBestMCC(app, "262");
        ServiceUtils.setBestMNC(app, "02");
        assertEquals("262", utils.getBestMcc());
        assertEquals("02", utils.getBestMnc());

        shadowOf(phone).setDeviceId("356938035643809");
        // Without READ_PHONE_STATE the IMEI reads as "0".
        assertEquals("0", utils.getIMEI());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("356938035643809", utils.getIMEI());

        // With the permission the default SMS subscription names the operator, as the SIM does.
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("250").setMnc("01").buildSubscriptionInfo());
        assertEquals("250", utils.getMCC());
        assertEquals("01", utils.getMNC());
    }

    /** An SMS_RECEIVED broadcast with a real SMS-DELIVER PDU (UCS-2 text). */
    static Intent smsReceived(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // No service-centre address.
        pdu.write(0x00);
        // First octet: an SMS-DELIVER with no more messages to send.
        pdu.write(0x04);
        // The address length counts digits, not octets.
        pdu.write(from.length());
        // Unknown number type, ISDN numbering plan.
        pdu.write(0x81);
        // Digits are packed two per octet, low nibble first, so an odd count is padded with F:
        // "7100" becomes 0x17 0x00.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // Protocol identifier 0.
        pdu.write(0x00);
        // Data coding 0x08 is UCS-2, matching the UTF-16BE body.
        pdu.write(0x08);
        // Seven-octet service-centre timestamp.
        pdu.writeBytes(new byte[]{0x42, 0x10, 0x10, 0, 0, 0, 0});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The user data length counts bytes here, two per character.
        pdu.write(body.length);
        pdu.writeBytes(body);
        // The format extra tells the platform how to parse the pdus.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }

    /** A caller's own task: one handler that informs the caller, then the happy end. */
    public static class InfoTreeFactory implements HandlerTreeFactory {
        @Override
        public HandlerTree newInstance() {
            return HandlerTree.mkTree(new Handler() {
                @Override
                public HandlerType getHandlerType() {
                    return HandlerType.VALIDATOR_SMS;
                }

                @Override
                public void run() {
                    // The caller receives this INFORMATION response; finishing then moves on to
                    // the happy-end leaf.
                    setInfoHandlerType(PaymentMethod.SMS, PaymentState.INFORMATION, PaymentStateDetails.NO_DETAILS, "hello from the tree");
                    sendEventToRunner(HandlerState.JOB_FINISHED);
                }
            }, HandlerLeaf.mkLeaf(new HappyEndHandler()));
        }
    }

    /**
     * Written by handlers while the test polls it, hence copy-on-write.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /** A task that sends an SMS and waits, as the AOC step does, recording the events it gets. */
    public static class WaitingTreeFactory implements HandlerTreeFactory {
        @Override
        public HandlerTree newInstance() {
            return HandlerLeaf.mkLeaf(new Handler() {
                @Override
                public HandlerType getHandlerType() {
                    return HandlerType.SMS_AOC;
                }

                @Override
                public void run() {
                    // Waiting is set before the SMS goes out, so the events it causes find the
                    // handler still listening.
                    setState(HandlerState.WAITING_FOR_EVENT);
                    sendSms("7132", "ping");
                }

                @Override
                public void onSystemEvent(SystemEvent event) {
                    if (event.eventType == SystemEventType.INCOMING_SMS) {
                        SmsParsingResultWrapper sms = new SmsParsingResultWrapper(event.extra);
                        EVENTS.add("INCOMING_SMS " + sms.parserName + " " + sms.from);
                    } else {
                        EVENTS.add(event.eventType.name());
                    }
                }
            });
        }
    }

    @Test
    public void aSettingsBlockLasting30DaysIsFreshRightAfterItsUpdate() throws Exception {
        // 2592000 s is 30 days (30 × 86400), stamped with the current time, so the block cannot
        // have expired yet.
        Expiring block = JacksonShared.getObjectReader(Expiring.class)
                .readValue("{\"updated_at_ts\":" + System.currentTimeMillis() + ",\"expiration_sec\":2592000}");
        assertFalse(block.isExpired());
    }

    @Test
    public void aTariffGroupsPriceIsItsLargestItem() {
        // Adds a 3000 item (30.0 RUB) before the asset's items; the price stays 50.0 RUB because
        // the largest item wins.
        String json = Utils.readJsonFromAssets(app, "settings.json").replace("\"items\": [{",
                "\"items\": [{\"method\": \"MCOMMERCE\", \"price\": 3000, \"currency\": \"RUB\"}, {");
        assertEquals("50.0 RUB", Settings.newInstanceByJson(json).getPriceTariffGroup("coins", "RUB", "250", "01").toString());
    }

    @Test
    public void aTaskAddedBeforeConnectingRunsOnceTheLibraryIsReady() {
        // The service is bound but the caller only created, so addTask comes before the library is
        // ready.
        BillingPhone.bindService(app);
        ActivityController<BillingCallerActivity> caller = Robolectric.buildActivity(BillingCallerActivity.class).create();
        String id = Utils.generateTransactionId();
        caller.get().monetization.addTask(InfoTreeFactory.class, new OnlyTransactionArgWrapper(id).toBundle());
        caller.start();
        await(() -> !caller.get().responses.isEmpty());
        assertEquals(id, caller.get().responses.get(0).getTransactionId());
    }

    @Test
    public void aVersionTagSourceWithoutATagGivesVersionZero() {
        // The version source names a tag that the app does not carry.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("net.billingpro.VERSION_SOURCE", "versionTag");
        assertEquals("0", new ServiceUtils(app).getAppVersion());
    }

    @Test
    public void aCallerOfTheContextConstructorStartsAndItsPurchaseAsksForThePermissions() {
        BillingPhone.bindService(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The Context constructor takes no listeners; onStart and onStop are called by hand.
        Monetization m = new Monetization((Context) activity);
        m.onStart();
        m.monetizeMethod("coins");
        // GET_ACCOUNTS is not granted, so the purchase first asks for it.
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        m.onStop();
    }

    @Test
    public void aSwappedSimDropsTheRegistrationAndRefetchesTheSettingsForTheNewSimsNetwork() {
        // The permission lets the library read the SIM serial number it compares.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        startInitialised();
        // Each pair is a new SIM operator and the network part the settings request must then
        // carry; no operator gives empty values.
        String[][] swaps = {{"25002", "mcc=250&mnc=02"}, {"", "mcc=&mnc="}};
        for (String[] swap : swaps) {
            // Each round stores a registration tied to the old SIM, then swaps SIM and operator
            // before the next start.
            shadowOf(phone).setSimSerialNumber("8970101");
            AppRegistration registration = new AppRegistration("79001112233", 77, 1, 250, 1);
            registration.initSimSerialNumber(app);
            registration.rewriteJsonObject(app);
            shadowOf(phone).setSimSerialNumber("8970102");
            shadowOf(phone).setSimOperator(swap[0]);
            startInitialised();
            assertFalse(AppRegistration.isRegistered(app));
            assertTrue(stub.requests().toString(), stub.requests().stream()
                    .anyMatch(r -> r.startsWith("GET /api3/get_settings?setting=1023&") && r.contains(swap[1])));
        }
    }

    @Test
    public void aRegistrationReplyThatDoesNotParseEndsTheRegistrationWithFailure() {
        BillingCallerActivity caller = startInitialised();
        String id = Utils.generateTransactionId();
        caller.monetization.addTask(RegisterTreeFactory.class, new OnlyTransactionArgWrapper(id).toBundle());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await(() -> sms.getLastSentTextMessageParams() != null);
        Intent sent = shadowOf(sms.getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        sms.clearLastSentTextMessageParams();
        app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        // A reply that does not parse as a registration ends the task with API_BAD_RESPONSE.
        app.sendBroadcast(smsReceived("7100", "79001112233;region;1;250;1"));
        await(() -> !caller.responses.isEmpty());
        assertEquals(PaymentState.FAILED, caller.responses.get(0).getCode());
        assertEquals(PaymentStateDetails.API_BAD_RESPONSE, caller.responses.get(0).getDetails());
        assertFalse(AppRegistration.isRegistered(app));
    }

    /** The registration step alone, its failure reported by the error handler. */
    public static class RegisterTreeFactory implements HandlerTreeFactory {
        @Override
        public HandlerTree newInstance() {
            // A failure of the registration step goes to the single error leaf, which reports it.
            return HandlerTree.mkTree(new SendRegisterSmsHandler(), Arrays.asList(HandlerLeaf.mkLeaf(new PurchaseErrorHandler())));
        }
    }
}
