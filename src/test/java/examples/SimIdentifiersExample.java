package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;
import com.dataeye.device.SimIdentifiers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Sets up a dual-SIM phone (two IMEIs, one IMSI, an operator, locale zh-CN) and prints what
 * each SimIdentifiers look-up returns (getMsimIds gives null: no Qualcomm MSim service here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SimIdentifiersExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's TelephonyManager id getters throw SecurityException without
        // READ_PHONE_STATE.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        tm.setDeviceId("356938035643809");
        // The plain device id and the per-slot ids are kept apart in the shadow, so both forms are
        // set. Each look-up then finds a value whichever one it reads.
        tm.setDeviceId(0, "356938035643809");
        tm.setDeviceId(1, "356938035643817");
        tm.setSubscriberId("460001234567890");
        tm.setSimOperator("46000");

        System.out.println("getDeviceIds:     " + SimIdentifiers.getDeviceIds(app));
        System.out.println("getSubscriberIds: " + SimIdentifiers.getSubscriberIds(app));
        System.out.println("getMsimIds(0):    " + SimIdentifiers.getMsimIds(app, 0));
        System.out.println("getMsimIds(1):    " + SimIdentifiers.getMsimIds(app, 1));
        System.out.println("getSimOperator:   " + SimIdentifiers.getSimOperator(app));
        // The locale comes from the zh-rCN qualifier in @Config.
        System.out.println("getLocaleCode:    " + SimIdentifiers.getLocaleCode(app));
    }
}
