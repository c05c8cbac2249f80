package com.belvaren.monetize.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.util.ServiceUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import stubs.BillingStub;

/** The phone the billing tests and example run on: the stand-in as server, a ready SIM, the service. */
public final class BillingPhone {
    private BillingPhone() {
    }

    /**
     * Points the JVM at the stand-in, clears the process-wide caches that outlive Robolectric's
     * per-test application, and gives the phone a ready SIM of operator 250 01.
     */
    public static TelephonyManager setUp(Application app, BillingStub stub) {
        // All HTTP from the JVM goes through the stub on the loopback port it listens on.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        new Settings().onInstanceDirty();
        new AppRegistration().onInstanceDirty();
        // Empty values clear any stored operator override, so the SIM's operator is used.
        ServiceUtils.setBestMCC(app, "");
        ServiceUtils.setBestMNC(app, "");
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // MCC 250 followed by MNC 01.
        shadowOf(phone).setSimOperator("25001");
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        return phone;
    }

    /** The library's service, created as Android creates it for a bind. */
    public static ServiceController<MonetizeService> bindService(Application app) {
        ServiceController<MonetizeService> service = Robolectric.buildService(MonetizeService.class).create();
        // Binding to MonetizeService now returns this service's binder instead of starting a new
        // one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonetizeService.class), service.get().onBind(null));
        return service;
    }

    /** Runs the main looper until done, for at most 20 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        // Idling the main looper runs posted callbacks; the short sleep lets worker threads
        // progress between checks.
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
