package com.dataeye.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContextWrapper;
import android.telephony.TelephonyManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SimIdentifiersTest {
    private Application app;
    private ShadowTelephonyManager tm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tm = shadowOf(app.getSystemService(TelephonyManager.class));
    }

    @Test
    public void deviceIdsFromAllSlotsWithoutDuplicates() {
        tm.setDeviceId("356938035643809 "); // the same id as slot 0's, padded: it comes back once, trimmed
        tm.setDeviceId(0, "356938035643809");
        tm.setDeviceId(1, "356938035643817");
        List ids = SimIdentifiers.getDeviceIds(app);
        // Sorted so the assertion does not depend on the order the slots are read.
        Collections.sort(ids);
        assertEquals(Arrays.asList("356938035643809", "356938035643817"), ids);
    }

    @Test
    public void subscriberIdWithMissingDualSimPathsSkipped() {
        tm.setSubscriberId("250011234567890");
        // Only the plain subscriber id is set; the dual-SIM lookups find nothing and add no entry.
        assertEquals(Arrays.asList("250011234567890"), SimIdentifiers.getSubscriberIds(app));
    }

    @Test
    public void invalidIdsFilteredOut() {
        // All-zero, 10-digit and 20-digit device ids and an all-ones subscriber id must each be
        // dropped, leaving empty lists.
        tm.setDeviceId("000000000000000");
        tm.setDeviceId(0, "3569380356");
        tm.setDeviceId(1, "35693803564380912345");
        tm.setSubscriberId("1111111111111");
        assertEquals(Arrays.asList(), SimIdentifiers.getDeviceIds(app));
        assertEquals(Arrays.asList(), SimIdentifiers.getSubscriberIds(app));
    }

    @Test
    public void simOperatorOrEmptyWithoutPhone() {
        tm.setSimOperator("25001");
        assertEquals("25001", SimIdentifiers.getSimOperator(app));
        // A context with no telephony service gives an empty operator, not an exception.
        assertEquals("", SimIdentifiers.getSimOperator(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return null;
            }
        }));
    }

    @Test
    public void localeCodeSpecialCases() {
        String[][] cases = {{"zh-rCN", "zh-cn"}, {"zh-rTW", "zh-tw"}, {"zh-rHK", "hk"},
                {"pt-rBR", "pt-br"}, {"pt-rPT", "pt-pt"}, {"en-rGB", "en"}, {"ru-rRU", "ru"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            // The qualifier is the message, naming the failing case.
            assertEquals(c[0], c[1], SimIdentifiers.getLocaleCode(app));
        }
    }
}
