/*
 * Reads device, SIM, network, account and manifest meta-data values for one Context. Telephony and
 * account reads first check the runtime permission and return a fixed fallback when it is missing,
 * and most lookups swallow exceptions and return that fallback too. MCC and MNC resolve in three
 * steps: the registration record, then the process-wide BEST_MCC/BEST_MNC overrides set by the
 * static setters, then the live SIM. The manifest readers share one pattern over the app's
 * meta-data bundle, and the version, client id, promotion id and payment key getters build on
 * them.
 */
package com.belvaren.monetize.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.belvaren.monetize.entity.registration.AppRegistration;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ServiceUtils {

    /**
     * Meta-data keys read by getPromotionId, getClientId and getMcommerceKey respectively.
     */
    public final String PROMOTION_ID_PARAMETER = "net.billingpro.PROMOTION_ID";
    public final String CLIENT_ID = "net.billingpro.CLIENT_ID";
    public final String PAYMENT_KEY = "net.billingpro.PAYMENT_KEY";
    /**
     * Source for the app version - you can use one of 3 variants!
     */
    public final String VERSION_SOURCE = "net.billingpro.VERSION_SOURCE";

    /**
     * Only for use if VERSION_SOURCE="versionTag"!
     */
    public final String VERSION_TAG = "net.billingpro.VERSION_TAG";
    /**
     * Extra names for the pre-API 9 settings screen in showAppDetails: APP_PKG_NAME_22 is used on
     * API 8 and APP_PKG_NAME_21 on anything older.
     */
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
    private static final String SCHEME = "package";
    /**
     * Messages are tagged ServiceUtils, since this refers to the enclosing instance when the
     * logger is built.
     */
    private Logging logging = new Logging(this) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };
    /**
     * Source of every system service and package manager lookup; instance methods need it
     * non-null.
     */
    private Context context;
    public static final String IMEI_UNAVAILABLE = "";
    /**
     * Returned by getPhoneNumber when READ_PHONE_STATE is not granted or the lookup throws.
     */
    public static final String PHONE_NUMBER_UNAVAILABLE = "0";
    public static final String DEFAULT_MCC = "";
    public static final String DEFAULT_MNC = "";
    /**
     * Process-wide values set through setBestMCC/setBestMNC; getBestMcc/getBestMnc prefer them to
     * the live SIM values.
     */
    public static String BEST_MCC = "";
    public static String BEST_MNC = "";

    /**
     * Guards the SubscriptionManager and default-SMS-subscription calls, which need API 22.
     */
    public static boolean isLollipopMR1(){
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Returns null below API 22 or without READ_PHONE_STATE; otherwise asks for the active
     * subscription under the default SMS subscription id, which can also be null when none is
     * active under that id.
     */
    @Nullable
    public SubscriptionInfo getSubscriptionInfo() {
        SubscriptionInfo si = null;
        if (isLollipopMR1() && hasReadPhoneStatePermission()) {
            SubscriptionManager sm = SubscriptionManager.from(context);
            int defaultSmsSubId = SmsManager.getDefaultSmsSubscriptionId();
            si = sm.getActiveSubscriptionInfo(defaultSmsSubId);
        }

        return si;
    }

    /**
     * Gives the empty string when the permission is missing or telephony reports no serial.
     */
    public String getSimSerialNumber() {
        String simSerial;
        if (!hasReadPhoneStatePermission()) {
            simSerial = "";
        } else {
            TelephonyManager mgr = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
            simSerial = mgr.getSimSerialNumber();
            if (simSerial == null) {
                simSerial = "";
            }
        }

        return simSerial;
    }

    public ServiceUtils(Context context) {
        this.context = context;
    }

    /**
     * Prefers the MCC stored at registration, then BEST_MCC, then the live SIM value; the
     * registered value is turned into a string by concatenation.
     */
    public String getBestMcc() {
        Utils.requireNotNullObject(context);
        ServiceUtils utils = new ServiceUtils(context);
        boolean isRegistration = AppRegistration.isRegistered(context);
        // The cache is fetched only when registered, so registration is null exactly when the
        // ternary below does not use it.
        AppRegistration registration = isRegistration ? AppRegistration.getInstanceCache(context) : null;
        return Utils.getOptObject(isRegistration ? registration.getMCC() + "" : null,
                TextUtils.isEmpty(BEST_MCC) ? utils.getMCC() : BEST_MCC);
    }

    /**
     * Mirrors getBestMcc with the registered MNC and BEST_MNC.
     */
    public String getBestMnc() {
        Utils.requireNotNullObject(context);
        ServiceUtils utils = new ServiceUtils(context);
        boolean isRegistration = AppRegistration.isRegistered(context);
        AppRegistration registration = isRegistration ? AppRegistration.getInstanceCache(context) : null;
        return Utils.getOptObject(isRegistration ? registration.getMNC() + "" : null,
                TextUtils.isEmpty(BEST_MNC) ? utils.getMNC() : BEST_MNC);
    }

    @NonNull
    public String getMCC() {
        String mcc;

        // On API 22+ with an active default-SMS subscription the numeric MCC is used, padded with
        // leading zeros to its three digits.
        SubscriptionInfo info = getSubscriptionInfo();
        if (isLollipopMR1() && info != null) {
            mcc = String.format(Locale.US, "%03d", info.getMcc());
        } else {
            // Fallback path: the first three characters of the SIM operator code, e.g. 25001 gives
            // 250; shorter codes, a null code or any exception leave DEFAULT_MCC.
            mcc = DEFAULT_MCC;
            try {
                TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                String simOperator = tm.getSimOperator();
                if (simOperator != null && simOperator.length() >= 4)
                    mcc = simOperator.substring(0, 3);
            } catch (Exception e) {
            }
        }

        return mcc;
    }

    @NonNull
    public String getMNC() {
        String mnc;

        SubscriptionInfo info = getSubscriptionInfo();
        if (isLollipopMR1() && info != null) {
            // The numeric MNC is padded to two digits, so 1 gives "01" as the SIM operator does.
            mnc = String.format(Locale.US, "%02d", info.getMnc());
        } else {
            mnc = DEFAULT_MNC;
            try {
                TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                String simOperator = tm.getSimOperator();
                // Everything after the three MCC digits, e.g. 25001 gives 01 and 310260 gives 260;
                // shorter codes or failures leave DEFAULT_MNC.
                if (simOperator != null && simOperator.length() >= 4)
                    mnc = simOperator.substring(3);
            } catch (Exception e) {
            }
        }

        return mnc;
    }

    /**
     * Country of the configured locale in lower case, e.g. US gives us; empty when the locale has
     * no country.
     */
    public String getLocal() {
        return this.context.getResources().getConfiguration().locale.getCountry().toLowerCase();
    }

    /**
     * Defaults to 1 below API 22 or without READ_PHONE_STATE; otherwise the active subscription
     * count, which can be 0.
     */
    public int getSIMCount() {
        int activeSimCount = 1;
        if (isLollipopMR1() && hasReadPhoneStatePermission()) {
            SubscriptionManager sm = SubscriptionManager.from(context);
            activeSimCount = sm.getActiveSubscriptionInfoCount();
        }
        return activeSimCount;
    }

    /**
     * Returns "0" without READ_PHONE_STATE; the device-id lookup runs only when it is granted, and
     * any exception leaves the empty value.
     */
    public String getIMEI() {
        String result;
        if (!hasReadPhoneStatePermission()) {
            result = "0";
        } else {
            result = IMEI_UNAVAILABLE;
            try {
                TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                result = tm.getDeviceId();
                if (result == null) {
                    result = IMEI_UNAVAILABLE;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Gives 0 without the permission or when the lookup throws. With the permission, an unknown
     * line number yields null; otherwise the number is trimmed and one leading plus sign is
     * removed, so +123 becomes 123.
     */
    public String getPhoneNumber() {
        String phoneNumber;

        if (!hasReadPhoneStatePermission()) {
            phoneNumber = PHONE_NUMBER_UNAVAILABLE;
        } else {
            phoneNumber = PHONE_NUMBER_UNAVAILABLE;
            try {
                TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                phoneNumber = tm.getLine1Number();
                if (phoneNumber == null) {
                    phoneNumber = null;
                } else {
                    phoneNumber = phoneNumber.trim();
                    if (phoneNumber.startsWith("+")) {
                        phoneNumber = phoneNumber.substring(1);
                    }
                }
            } catch (Exception e) {
            }
        }
        return phoneNumber;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * API level as text, e.g. 28 gives "28".
     */
    public String getOsVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Whenever the app has any meta-data bundle, the result is Bundle.getString's value, which is
     * null for an absent key or a value of another type; the default survives only when there is
     * no bundle or the lookup throws, which is logged.
     */
    public String getStringValueFromManifest(String paramName, String defaultValue) {
        try {
            ApplicationInfo ai = this.context.getPackageManager()
                    .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai != null) {
                Bundle aBundle = ai.metaData;

                if (aBundle != null) {
                    defaultValue = aBundle.getString(paramName);
                }
            }
        } catch (Exception e) {
            logging.err("Failed to load meta-data for param " + paramName + ", error: " + e.getMessage());
        }
        return defaultValue;
    }


    /**
     * Returns the raw stored object, null for an absent key when a bundle exists. Errors go
     * straight to the Android log under the class's toString text.
     */
    private Object getObjectValueFromManifest(String parameterName, Object defaultValue) {
        try {
            ApplicationInfo ai = this.context.getPackageManager()
                    .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai != null) {
                Bundle aBundle = ai.metaData;
                if (aBundle != null) {
                    defaultValue = aBundle.get(parameterName);
                }
            }
        } catch (Exception e) {
            Log.e(ServiceUtils.class.toString(),
                    "Failed to load meta-data for param " + parameterName + ", error: " + e.getMessage());
        }
        return defaultValue;
    }


    /**
     * With a bundle present, an absent or non-boolean key gives false rather than the default.
     */
    public Boolean getBooleanValueFromManifest(String paramName, Boolean defaultValue) {
        try {
            ApplicationInfo ai = this.context.getPackageManager()
                    .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                Bundle aBundle = ai.metaData;
                if (aBundle != null) {
                    defaultValue = aBundle.getBoolean(paramName);
                }
            }
        } catch (Exception e) {
            logging.err("getBooleanParamFromManifest for parameter " + paramName + ", ex=" + e.toString());
        }
        return defaultValue;
    }

    /**
     * With a bundle present, an absent or non-integer key gives 0 rather than the default.
     */
    private int getIntegerValueFromManifest(String parameterName, int defaultValue) {
        try {
            ApplicationInfo ai = this.context.getPackageManager()
                    .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                Bundle aBundle = ai.metaData;
                if (aBundle != null) {
                    defaultValue = aBundle.getInt(parameterName);
                }
            }
        } catch (Exception e) {
            logging.err("Failed to load meta-data for param " + parameterName + ", error: " + e.getMessage());
        }
        return defaultValue;
    }

    /**
     * A missing or empty id is logged as an error and still returned unchanged.
     */
    public String getClientId() {
        String clientId = getStringValueFromManifest(this.CLIENT_ID, null);
        if (TextUtils.isEmpty(clientId)) {
            this.logging.err("Unable to load parameter from manifest: " + this.CLIENT_ID);
        }
        return clientId;
    }

    /**
     * -1, and the error log, come only when there is no meta-data bundle or the lookup throws; an
     * absent key in an existing bundle gives 0.
     */
    public Integer getPromotionId() {
        Integer promotion_id = getIntegerValueFromManifest(this.PROMOTION_ID_PARAMETER, -1);
        if (promotion_id == -1) {
            this.logging.err("Unable to load parameter from manifest: " + this.PROMOTION_ID_PARAMETER);
        }
        return promotion_id;
    }

    /**
     * Null and empty keys log the same error; the value is returned unchanged either way.
     */
    public String getMcommerceKey() {
        String mcpayKey = getStringValueFromManifest(this.PAYMENT_KEY, null);
        if (mcpayKey == null) {
            this.logging.err("Unable to load parameter from manifest: " + this.PAYMENT_KEY);
        } else if (TextUtils.isEmpty(mcpayKey)) {
            this.logging.err("Unable to load parameter from manifest: " + this.PAYMENT_KEY);
        }

        return mcpayKey;
    }

    /**
     * Returns the default when GET_ACCOUNTS is not granted, the account lookup failed, or no
     * Google accounts exist; otherwise the first name in AccountManager's order.
     */
    public String getPrimaryAccountName(String defaultValue) {

        if (!hasGetAccountsPermission()) {
            return defaultValue;
        }

        List<String> accountsNames = getAccountNames();
        if ((accountsNames == null) || (accountsNames.size() == 0)) {
            return defaultValue;
        }

        return accountsNames.get(0);
    }

    /**
     * Lists names of accounts of type com.google, null if the lookup throws. The check after split
     * drops only names made entirely of at signs, since, e.g., "@".split("@") yields no elements;
     * every kept name is added whole, domain included.
     */
    private List<String> getAccountNames() {
        List<String> namesList;

        try {
            AccountManager accountManager = AccountManager.get(context);

            Account[] accounts = accountManager.getAccountsByType("com.google");

            namesList = new LinkedList <String>();

            for (Account account : accounts) {
                String[] parts = account.name.split("@");
                if (parts.length > 0 && parts[0] != null) {
                    namesList.add(account.name);
                    this.logging.log("Account name: " + account.name);
                }
            }
        } catch (Exception e) {
            namesList = null;

            logging.log("getAccountsNames error " + e);
        }

        return namesList;
    }

    /**
     * The VERSION_SOURCE meta-data picks the source, matched ignoring case. Null, which an absent
     * key gives when a bundle exists, and any unknown value fall back to versionCode, as does the
     * default used when there is no bundle.
     */
    public String getAppVersion() {
        String version_source;
            version_source = getStringValueFromManifest(this.VERSION_SOURCE,
                    "versionCode");
            if (version_source == null) {
                return getVersionCode();
            }
            if (version_source.equalsIgnoreCase("versionCode")) {
                return getVersionCode();
            }
            if (version_source.equalsIgnoreCase("versionName")) {
                return getVersionName();
            }
            if (version_source.equalsIgnoreCase("versionTag")) {
                return getVersionTag();
            }
            return   getVersionCode();
    }

    /**
     * Version code as text, or "0" when the package cannot be found.
     */
    public String getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo pInfo = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return String.valueOf(versionCode);
    }

    public String getVersionName() {
        String versionName = "0";
        try {
            PackageInfo pInfo = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0);
            versionName = Utils.getOptObject(pInfo.versionName, versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Caps the name at 10 characters, e.g. 1.2.3-beta-build becomes 1.2.3-beta.
        if (versionName.length() > 10) {
            versionName = versionName.substring(0, 10);
        }
        return versionName;
    }

    private String getVersionTag() {
        // A String or Integer tag is accepted; a missing tag or any other type gives "0".
        Object tag = getObjectValueFromManifest(this.VERSION_TAG, new Object());
        String res = "0";
        if ((tag instanceof String)) {
            res = (String) tag;
        } else if ((tag instanceof Integer)) {
            res = String.valueOf(tag);
        }
        // Tags longer than 10 characters keep their first 10, e.g. abcdefghijkl becomes
        // abcdefghij.
        if (res.length() > 10) {
            res = res.substring(0, 10);
        }
        return res;
    }

    /**
     * Scales by the display density, e.g. 16 dp at density 2.0 gives 32.0 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * True if either the mobile or the Wi-Fi network entry reports connected; mobile is checked
     * first.
     */
    public boolean hasInternetConnection() {
        return (hasMobileConnection()) || (hasWifiConnection());
    }

    public boolean hasMobileConnection() {
        return hasConnection("MOBILE");
    }

    public boolean hasWifiConnection() {
        return hasConnection("WIFI");
    }

    @SuppressWarnings({"MissingPermission"})
    private boolean hasConnection(String name) {
        boolean res = false;
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase(name))
                    return ni.isConnected();
            }
        } catch (Exception e) {
            logging.log("hasConnection for " + name + " received exception: " + e.toString());
        }
        return res;
    }

    /**
     * Checks the permissions the manifest requests, by exact string, not whether they are granted
     * at runtime; false on any failure.
     */
    public boolean hasPermissionInManifest(String permission) {
        try {
            PackageInfo info = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(),
                            PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            if (permissions != null) {
                for (String p : permissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * All three SMS permissions must be declared; one missing gives false.
     */
    public boolean hasSmsPermissionsInManifest() {
        return (hasPermissionInManifest("android.permission.SEND_SMS")) &&
                (hasPermissionInManifest("android.permission.RECEIVE_SMS")) &&
                (hasPermissionInManifest("android.permission.READ_SMS"));
    }

    /**
     * Runtime grant check; the telephony getters use it to choose their fallbacks.
     */
    private boolean hasReadPhoneStatePermission() {
        int readPhoneState = this.context
                .checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE");
        return readPhoneState == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasGetAccountsPermission() {
        int getAccounts = this.context.checkCallingOrSelfPermission("android.permission.GET_ACCOUNTS");
        return getAccounts == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sets the override read by getBestMnc; an empty or null value lets getBestMnc fall through to
     * the live SIM.
     */
    public static void setBestMNC(Context context, String mnc) {
        BEST_MNC = mnc;
    }

    public static void setBestMCC(Context context, String mcc) {
        BEST_MCC = mcc;
    }

    /**
     * True only in the ready state, so an absent SIM, a locked SIM or an unknown state all give
     * false.
     */
    public boolean hasSimCard() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        //noinspection SimplifiableIfStatement
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) return true;
        return false;
    }

    @SuppressLint({"NewApi"})
    public static void showAppDetails(Context context) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts(SCHEME, context.getPackageName(), null);
            intent.setData(uri);
        } else {
            String appPkgName = (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) ? APP_PKG_NAME_22 : APP_PKG_NAME_21;

            intent.setAction("android.intent.action.VIEW");
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, context.getPackageName());
        }

        context.startActivity(intent);
    }
}
