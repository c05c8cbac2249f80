package examples;

import static com.belvaren.monetize.core.BillingPhone.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvaren.monetize.core.BillingCallerActivity;
import com.belvaren.monetize.core.BillingPhone;
import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.view.MonetizePayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.BillingStub;

/**
 * A caller Activity makes Monetization, buys the tariff group "coins" by SMS and prints the
 * response it gets. The billing stand-in runs in-process and answers unpaid, so the response is
 * FAILED. The pay screen's "Pay" is pressed as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, so parallel runs don't collide.
        BillingStub stub = BillingStub.start(0);
        TelephonyManager phone = BillingPhone.setUp(app, stub);
        shadowOf(phone).setDeviceId("356938035643809");
        // Robolectric treats permissions as denied until granted, so they are granted before the
        // service is bound and the caller Activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS);
        BillingPhone.bindService(app);

        BillingCallerActivity caller = Robolectric.buildActivity(BillingCallerActivity.class).setup().get();
        // Initialisation finishes off the test thread. Wait for "initialised" before printing the
        // events or asking for a price.
        await(() -> caller.initEvents.contains("initialised"));
        System.out.println("init events:    " + caller.initEvents);
        System.out.println("price of coins: " + caller.monetization.getPriceTariffGroup("coins"));

        String id = caller.monetization.monetizeMethod("coins", PaymentMethod.SMS, "", "order-17");
        System.out.println("transaction id: " + id);

        // A one-element array, because the lambda may only capture effectively final locals but
        // must hand the intent out.
        Intent[] started = new Intent[1];
        // Each getNextStartedActivity call takes the intent off Robolectric's queue, so it is kept
        // on the call that finds it.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Robolectric starts no Activity from startActivity, so the pay screen is built here from
        // the captured intent.
        ActivityController<MonetizePayActivity> screen = Robolectric.buildActivity(MonetizePayActivity.class, started[0]).setup();
        View dialog = ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("ConfirmFragment")).getView();
        ViewGroup body = dialog.findViewById(1);
        System.out.println("pay screen:     " + ((TextView) body.getChildAt(0)).getText());
        dialog.findViewById(MonetizePayActivity.ID_BUTTON_CONFIRM_DIALOG_CONFIRM).performClick();

        // Robolectric's SmsManager sends nothing. Its shadow only records the last text message.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await(() -> sms.getLastSentTextMessageParams() != null);
        System.out.println("payment SMS:    to " + sms.getLastSentTextMessageParams().getDestinationAddress()
                + ": " + sms.getLastSentTextMessageParams().getText());
        // The sent PendingIntent never fires by itself here. Its saved intent is broadcast with
        // RESULT_OK, as for an SMS that went out.
        app.sendOrderedBroadcast(shadowOf(sms.getLastSentTextMessageParams().getSentIntent()).getSavedIntent(),
                null, null, null, Activity.RESULT_OK, null, null);

        await(() -> !caller.responses.isEmpty());
        System.out.println("response:       " + caller.responses.get(0));
        stub.stop();
    }
}
