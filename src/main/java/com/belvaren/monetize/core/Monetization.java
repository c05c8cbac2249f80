/*
 * Public entry class over Monetize. Its constructors and overridden methods only forward to the
 * superclass. It adds a SIM readiness check, a global switch for debug output and a payment-method
 * lookup that returns false instead of throwing.
 */
package com.belvaren.monetize.core;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.belvaren.monetize.util.Logging;

public class Monetization extends Monetize {
    public Monetization(Activity activity) {
        super(activity);
    }

    public Monetization(Activity activity, PurchaseListener listener) {
        super(activity, listener);
    }

    public Monetization(Activity activity, PurchaseListener listener, LibraryInitListener listenerLibraryInit) {
        super(activity, listener, listenerLibraryInit);
    }

    @Deprecated
    public Monetization(Context context) {
        super(context);
    }

    @Deprecated
    public Monetization(Context context, PurchaseListener listener) {
        super(context, listener);
    }

    @Deprecated
    public Monetization(Context context, PurchaseListener listener,
                               LibraryInitListener listenerLibraryInit) {
        super(context, listener, listenerLibraryInit);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * These overrides add no behaviour; they re-expose Monetize's tariff-group and dialog methods
     * unchanged.
     */
    @Override
    public String monetizeMethod(@NonNull String tariffGroupName) {
        return super.monetizeMethod(tariffGroupName);
    }
    @Override
    public String getPriceTariffGroup(@NonNull String tariffGroupName) {
        return super.getPriceTariffGroup(tariffGroupName);
    }
    @Override
    public String getNameTariffGroup(@NonNull String tariffGroupName) {
        return super.getNameTariffGroup(tariffGroupName);
    }
    @Override
    public String getTextPurchaseDialog() {
        return super.getTextPurchaseDialog();
    }
    /** Статус возможности совершить платеж, зависит от готовности sim-карты */
    public boolean isPaymentsAvailable(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts; absent, locked, unknown and all other SIM states give
        // false.
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** Устанавливает отладочный вывод информации для всех экземпляров класса.
    */
    public static void setDebuggable(boolean debuggable) {
        // Writes a static field of Logging, so the setting is shared by every Logging instance
        // rather than this object alone.
        Logging.debugGlobalOn = debuggable;
    }
    public boolean isPayMethodExist(PaymentMethod paymentMethod) {
        // Defaults to false and stays false when the lookup throws. The exception is printed and
        // not rethrown, so a caller cannot tell a failed lookup from a missing payment method.
        boolean isPayMethodExist = false;

        try {
            isPayMethodExist = Monetize.isPaymentMethodExists(getContext(), paymentMethod);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return isPayMethodExist;
    }
}
