package com.dataeye.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collects IMEI and IMSI values by trying several telephony services and vendor dual SIM APIs,
 * most of them through reflection.
 */
public class SimIdentifiers {


    /**
     * Services tried in order. SpreadDoubleSim is not a real service name;
     * TelephonyManagerProvider resolves it to one.
     */
    private static String[] phoneServiceNames = {"phone", "phone1", "phone2", "SpreadDoubleSim"};

    /**
     * Null gives false. An empty string gives true, because the loop never runs.
     */
    private static Boolean isRepeatedChars(String str) {
        Boolean isRepeated = false;
        if (str != null) {
            isRepeated = true;
            // For a non-empty string, every character must match the first one, e.g.
            // "000000000000" gives true.
            char charBegin = 0;
            if (str.length() > 0) {
                charBegin = str.charAt(0);
            }
            for (int i = 0; i < str.length(); i++) {
                if (charBegin != str.charAt(i)) {
                    return false;
                }
            }
        }
        return isRepeated;
    }

    /*
     * 获取手机所有设备号，包括imei
     */
    public static List getDeviceIds(Context context) {
        // The keys of this map act as the de-duplicating set. The output order follows HashMap
        // iteration, not discovery order.
        Map<String, String> imeiMap = new HashMap<String, String>();
        List list = new ArrayList();
        List<String> imeis = new ArrayList<String>();

        //获取双卡imei
        for (String s : phoneServiceNames) {
            TelephonyManager tm = TelephonyManagerProvider.getSimTelephonyManager(context, s);
            if (tm != null) {
                // The same IMEI can come from several sources; duplicates are removed at the end.
                String imei = tm.getDeviceId();
                // The id is checked and stored trimmed, so ids that differ only in spaces are one.
                if (imei != null && isValidId(imei.trim()))
                    imeis.add(imei.trim());
            }
        }

        //获取高通双卡
        List qualcommDoubleSimImeis = getMsimIds(context, 0);
        if (qualcommDoubleSimImeis != null && qualcommDoubleSimImeis.size() > 0) {
            imeis.addAll(qualcommDoubleSimImeis);
        }

        //获取MTK双卡
        List mtkImeis = getGeminiIds(context, 0);
        if (mtkImeis != null && mtkImeis.size() > 0) {
            imeis.addAll(mtkImeis);
        }
        //获取MTK双卡第二种情况
        List mtkSecondImeis = getMtkSecondIds(context, 0);
        if (mtkSecondImeis != null && mtkSecondImeis.size() > 0) {
            imeis.addAll(mtkSecondImeis);
        }
        //获取Android L双卡
        List androidLImeis = getAndroidLIds(context, 0);
        if (androidLImeis != null && androidLImeis.size() > 0) {
            imeis.addAll(androidLImeis);
        }

        //设置到imeiMap中去重，并去除长度不在11到19位或全为相同字符的号码
        for (String imei : imeis) {
            // Every source has already passed this check; running it again keeps the rule in one
            // final place.
            if (imei != null && isValidId(imei.trim()))
                imeiMap.put(imei.trim(), "");
        }
        for (String s : imeiMap.keySet()) {
            list.add(s);
        }
        return list;
    }

    /*
     * 获取高通双imei
     * type = 0 获取双imei， type = 1 获取双imsi
     */
    public static List getMsimIds(Context context, int type) {
        try {
            // Throws ClassNotFoundException where the class is absent; the catch below turns that
            // into null.
            Class clazz = Class.forName("android.telephony.MSimTelephonyManager");
            Object msimTelManager = context.getSystemService("phone_msim");
            if (msimTelManager == null) {
                return null;
            }
            String id1 = "";
            String id2 = "";
            if (type == 0) {
                Method getIMEI = clazz.getMethod("getDeviceId", new Class[]{
                        int.class
                });
                // A null return from invoke fails on trim, and the whole lookup returns null,
                // including any valid first id.
                id1 = ((String) getIMEI.invoke(msimTelManager, new Object[]{
                        Integer.valueOf(0)
                })).trim();
                id2 = ((String) getIMEI.invoke(msimTelManager, new Object[]{
                        Integer.valueOf(1)
                })).trim();
            } else if (type == 1) {
                Method getIMSI = clazz.getMethod("getSubscriberId", new Class[]{
                        int.class
                });
                id1 = ((String) getIMSI.invoke(msimTelManager, new Object[]{
                        Integer.valueOf(0)
                })).trim();
                id2 = ((String) getIMSI.invoke(msimTelManager, new Object[]{
                        Integer.valueOf(1)
                })).trim();
            }
            List list = new ArrayList();
            if (isValidId(id1))
                list.add(id1);
            if (isValidId(id2))
                list.add(id2);
            return list;
        } catch (Exception e) {
            DataEyeLogger.log("getQualcommDoubleSimNumber : " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns null for a null context or for a service that is not a TelephonyManager, such as an
     * unknown name.
     */
    static TelephonyManager getTelephonyManager(Context context, String serviceName) {
        if (context != null) {
            Object tm = context.getSystemService(serviceName);
            return (tm instanceof TelephonyManager) ? (TelephonyManager) tm : null;
        }
        return null;
    }

    /**
     * An id is valid when it has 11 to 19 characters and is not one repeated character. Length is
     * measured before trimming.
     */
    private static Boolean isValidId(String id) {
        Integer len;
        if (id == null) {
            return false;
        } else {
            len = id.length();
            return len > 10 && len < 20 && !isRepeatedChars(id.trim());
        }
    }

    /*
     * 获取所有imsi
     */
    public static List getSubscriberIds(Context context) {
        // Same flow as getDeviceIds, applied to subscriber ids.
        Map<String, String> imsiMap = new HashMap<String, String>();
        List list = new ArrayList();
        List<String> imsis = new ArrayList<String>();

        //获取双卡imsi
        for (String s : phoneServiceNames) {
            TelephonyManager tm = TelephonyManagerProvider.getSimTelephonyManager(context, s);
            if (tm != null) {
                String id = tm.getSubscriberId();
                // The id is checked and stored trimmed.
                if (id != null && isValidId(id.trim()))
                    imsis.add(id.trim());
            }
        }
        //获取高通双卡
        List qualcommDoubleSimImsis = getMsimIds(context, 1);
        if (qualcommDoubleSimImsis != null && qualcommDoubleSimImsis.size() > 0) {
            imsis.addAll(qualcommDoubleSimImsis);
        }

        //获取MTK双卡
        List mtkImsis = getGeminiIds(context, 1);
        if (mtkImsis != null && mtkImsis.size() > 0) {
            imsis.addAll(mtkImsis);
        }

        //获取MTK双卡第二种情况
        List mtkSecondImsis = getMtkSecondIds(context, 1);
        if (mtkSecondImsis != null && mtkSecondImsis.size() > 0) {
            imsis.addAll(mtkSecondImsis);
        }

        //获取Android L双卡
        List androidLImsis = getAndroidLIds(context, 1);
        if (androidLImsis != null && androidLImsis.size() > 0) {
            imsis.addAll(androidLImsis);
        }

        //设置到imsiMap中去重，并去除长度不在11到19位或全为相同字符的号码
        for (String imsi : imsis) {
            // The final filter and de-duplication, done the same way as for device ids.
            if (imsi != null && isValidId(imsi.trim()))
                imsiMap.put(imsi.trim(), "");
        }
        for (String s : imsiMap.keySet()) {
            list.add(s);
        }
        return list;
    }

    /*
     * 获取MTK双卡
     * type = 0 获取双imei， type = 1 获取双imsi
     */
    private static List getGeminiIds(Context context, int type) {
        try {
            TelephonyManager telephonyManager = getDefaultTelephonyManager(context);
            if (telephonyManager == null) {
                return null;
            }
            Class phoneClass = Class.forName("com.android.internal.telephony.Phone");
            Integer GEMINI_SIM_1;
            Integer GEMINI_SIM_2;

            try {
                Field field1 = phoneClass.getField("GEMINI_SIM_1");
                field1.setAccessible(true);
                // These are static fields, so get takes null.
                GEMINI_SIM_1 = (Integer) field1.get(null);

                Field field2 = phoneClass.getField("GEMINI_SIM_2");
                field2.setAccessible(true);
                GEMINI_SIM_2 = (Integer) field2.get(null);
            } catch (Exception e) {
                // The fallback slot indices 0 and 1 are used when the constants are absent.
                GEMINI_SIM_1 = 0;
                GEMINI_SIM_2 = 1;
            }

            String methodName = "";
            if (type == 0) {
                methodName = "getDeviceIdGemini";
            } else if (type == 1) {
                methodName = "getSubscriberIdGemini";
            }
            // 取出MTK中Android SDK中的GEMINI SIM ID
            Method method = TelephonyManager.class.getDeclaredMethod(methodName, new Class<?>[]{int.class});
            String id1 = ((String) method.invoke(telephonyManager, new Object[]{
                    GEMINI_SIM_1
            })).trim();
            String id2 = ((String) method.invoke(telephonyManager, new Object[]{
                    GEMINI_SIM_2
            })).trim();
            List list = new ArrayList();
            if (isValidId(id1))
                list.add(id1);
            if (isValidId(id2))
                list.add(id2);
            return list;
        } catch (Exception e) {
            DataEyeLogger.log("getMtkDoubleSimNumber : " + e.getMessage());
        }
        return null;
    }


    public static String getSimOperator(Context context) {
        TelephonyManager telephonyManager = getDefaultTelephonyManager(context);
        // Returns an empty string when no phone service is available.
        return (telephonyManager == null) ? "" : telephonyManager.getSimOperator();
    }


    /*
     * 获取另一种MTK双卡
     * type = 0 获取双imei， type = 1 获取双imsi
     */
    private static List getMtkSecondIds(Context context, int type) {
        try {
            TelephonyManager telephonyManager = getDefaultTelephonyManager(context);
            if (telephonyManager == null) {
                return null;
            }
            //取出MTK中Android SDK中的GEMINI SIM ID
            Class phoneClass = Class.forName("com.android.internal.telephony.Phone");

            Integer GEMINI_SIM_1;
            Integer GEMINI_SIM_2;

            try {
                Field field1 = phoneClass.getField("GEMINI_SIM_1");
                field1.setAccessible(true);
                GEMINI_SIM_1 = (Integer) field1.get(null);

                Field field2 = phoneClass.getField("GEMINI_SIM_2");
                field2.setAccessible(true);
                GEMINI_SIM_2 = (Integer) field2.get(null);
            } catch (Exception e) {
                GEMINI_SIM_1 = 0;
                GEMINI_SIM_2 = 1;
            }

            // getDefault is invoked on an instance even if it is static; Method.invoke ignores the
            // receiver for static methods.
            Method method = TelephonyManager.class.getMethod("getDefault", new Class<?>[]{int.class});

            TelephonyManager firstManager = (TelephonyManager) method.invoke(telephonyManager, new Object[]{
                    GEMINI_SIM_1
            });
            TelephonyManager secondManager = (TelephonyManager) method.invoke(telephonyManager, new Object[]{
                    GEMINI_SIM_2
            });

            String id1 = "";
            String id2 = "";
            if (type == 0) {
                // If either slot manager or its id is null, an exception is thrown and the whole
                // lookup returns null.
                id1 = firstManager.getDeviceId().trim();
                id2 = secondManager.getDeviceId().trim();
            } else if (type == 1) {
                id1 = firstManager.getSubscriberId().trim();
                id2 = secondManager.getSubscriberId().trim();
            }
            List list = new ArrayList();
            if (isValidId(id1))
                list.add(id1);
            if (isValidId(id2))
                list.add(id2);
            return list;
        } catch (Exception e) {
            DataEyeLogger.log("getMtkSecondDoubleSimNumber : " + e.getMessage());

        }
        return null;
    }


    /**
     * Returns a lowercase country code, except for the language-specific forms below.
     */
    public static String getLocaleCode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry().toLowerCase();
        String language = locale.getLanguage().toLowerCase();

        // For Chinese, only CN and TW get a combined code; any other country stays as the bare
        // code.
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                country = "zh-cn";
            } else if ("tw".equals(country)) {
                country = "zh-tw";
            }
        } else if ("pt".equals(language)) {
            if ("br".equals(country)) {
                country = "pt-br";
            } else if ("pt".equals(country)) {
                country = "pt-pt";
            }
        } else if ("en".equals(language)) {
            // For English the country is dropped entirely.
            country = "en";
        }
        return country;
    }

    /*
     * 获取Android L双卡
     * type = 0 获取双imei， type = 1 获取双imsi
     */
    private static List getAndroidLIds(Context context, int type) {
        try {
            TelephonyManager telephonyManager = getDefaultTelephonyManager(context);
            if (telephonyManager == null) {
                return null;
            }
            //取出Android L中Android SDK中的SIM ID
            Class phoneClass = Class.forName("com.android.internal.telephony.PhoneConstants");
            Integer SIM_ID_1;
            Integer SIM_ID_2;
            try {
                Field field1 = phoneClass.getField("SIM_ID_1");
                field1.setAccessible(true);
                SIM_ID_1 = (Integer) field1.get(null);

                Field field2 = phoneClass.getField("SIM_ID_2");
                field2.setAccessible(true);
                SIM_ID_2 = (Integer) field2.get(null);
            } catch (Exception e) {
                // Falls back to slots 0 and 1 when the constants are not readable.
                SIM_ID_1 = 0;
                SIM_ID_2 = 1;
            }
            String id1 = "";
            String id2 = "";
            if (type == 0) {
                Method method = TelephonyManager.class.getDeclaredMethod("getDeviceId", new Class<?>[]{int.class});
                String dev_id = (String) method.invoke(telephonyManager, SIM_ID_1);
                // A null result throws here and the lookup returns null; an empty result leaves
                // the id as "", which fails isValidId.
                if (!dev_id.isEmpty()) {
                    id1 = dev_id.trim();
                }
                dev_id = (String) method.invoke(telephonyManager, SIM_ID_2);
                if (!dev_id.isEmpty()) {
                    id2 = dev_id.trim();
                }
            } else if (type == 1) {
                Method method = TelephonyManager.class.getDeclaredMethod("getSubscriberId", new Class<?>[]{int.class});
                String subscriberId = (String) method.invoke(telephonyManager, SIM_ID_1);
                if (!subscriberId.isEmpty()) {
                    id1 = subscriberId.trim();
                }
                subscriberId = (String) method.invoke(telephonyManager, SIM_ID_2);
                if (!subscriberId.isEmpty()) {
                    id2 = subscriberId.trim();
                }
            }
            List list = new ArrayList();
            if (isValidId(id1))
                list.add(id1);
            if (isValidId(id2))
                list.add(id2);
            return list;
        } catch (Exception e) {
            DataEyeLogger.log("getAndroidLDoubleSimNumber : " + e.getMessage());
        }
        return null;
    }

    /**
     * Same as getTelephonyManager, but fixed to the "phone" service.
     */
    private static TelephonyManager getDefaultTelephonyManager(Context context) {
        if (context != null) {
            Object tm = context.getSystemService("phone");
            return (tm instanceof TelephonyManager) ? (TelephonyManager) tm : null;
        }
        return null;
    }

}
