package com.dataeye.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Maps a service name to a TelephonyManager; the SpreadDoubleSim key is resolved through
 * PhoneFactory first.
 */
class TelephonyManagerProvider {
    public static TelephonyManager getSimTelephonyManager(Context context,
                                                          String phoneService) {
        TelephonyManager tm;
        try {
            // Throws for a null phoneService; the catch below turns that into null.
            if (phoneService.equals("SpreadDoubleSim")) {
                Class clazz = Class.forName("com.android.internal.telephony.PhoneFactory");
                Method getServiceMethod = clazz.getMethod("getServiceName", new Class[]{
                        String.class, int.class
                });

                // A static call, so the receiver passed to invoke is ignored. This asks for the
                // service name of phone index 1.
                String serviceName = (String) getServiceMethod.invoke(clazz, new Object[]{
                        "phone", Integer.valueOf(1)
                });
                tm = SimIdentifiers.getTelephonyManager(context, serviceName);
                DataEyeLogger.log("SPREAD_DOUBLE_SIM_SERVICE_NAME : " + serviceName);
            } else {
                tm = SimIdentifiers.getTelephonyManager(context, phoneService);
            }
        } catch (Exception e) {
            DataEyeLogger.log("Invoke TelephonyManagerFactory factory fail," + e.getMessage());
            tm = null;
        }
        return tm;
    }
}
