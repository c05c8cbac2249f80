package com.belvaren.monetize.entity.args;

import android.os.Bundle;
import android.text.TextUtils;

import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.currency.Currency_4;
import com.belvaren.monetize.entity.settings.tariffgroup.TariffGroupItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The arguments of one purchase, passed to the service as a Bundle and read back by handlers from
 * their runner's storage. Amount and currency use the keys FindTariffHandler writes, so a found
 * tariff replaces them for the handlers that follow.
 */
public class PayMethodArgsWrapper extends OnlyTransactionArgWrapper {
    public static final String VAL_PAYMENT_TYPE_TARIFF_GROUP_NAME = "VAL_PAYMENT_TYPE_TARIFF_GROUP_NAME";
    public static final String VAL_PAYMENT_TYPE_AMOUNT_N_CURRENCY = "VAL_PAYMENT_TYPE_AMOUNT_N_CURRENCY";

    public static final String KEY_PAYMENT_TYPE = "KEY_PAYMENT_TYPE";
    public static final String KEY_PRODUCT_NAME = "KEY_PRODUCT_NAME";
    public static final String KEY_CURRENCY_NAME = "KEY_CURRENCY_NAME";
    public static final String KEY_AMOUNT = "KEY_AMOUNT";
    public static final String KEY_TARIFF_GROUP_NAME = "KEY_TARIFF_GROUP_NAME";
    public static final String KEY_META_INFO = "KEY_META_INFO";
    public static final String KEY_PAY_METHOD = "KEY_PAY_METHOD";
    public static final String KEY_SCENARIOS = "KEY_SCENARIOS";
    public static final String KEY_MCC = "KEY_MCC";
    public static final String KEY_MNC = "KEY_MNC";

    private String paymentType;
    private String productName;
    private String currency;
    /**
     * Integer rather than int, so a map or Bundle without KEY_AMOUNT leaves null, which isValid
     * rejects.
     */
    private Integer amount;
    private String tariffGroupName;
    private String metaInfo;
    private PaymentMethod payMethod;
    private String scenarios;
    private String mcc;
    private String mnc;

    public PayMethodArgsWrapper(String transactionId, String paymentType, String productName, String currency,
                                int amount, String tariffGroupName, String metaInfo, PaymentMethod payMethod,
                                String scenarios) {
        super(transactionId);
        this.paymentType = paymentType;
        this.productName = productName;
        this.currency = currency;
        this.amount = amount;
        this.tariffGroupName = tariffGroupName;
        this.metaInfo = metaInfo;
        this.payMethod = payMethod;
        this.scenarios = scenarios;
    }

    /**
     * Reads the keys written by addToMap; a missing key leaves its field null.
     */
    public PayMethodArgsWrapper(Map<String, Object> map) {
        super((String) map.get(KEY_TRANSACTION_ID));
        paymentType = (String) map.get(KEY_PAYMENT_TYPE);
        productName = (String) map.get(KEY_PRODUCT_NAME);
        currency = (String) map.get(KEY_CURRENCY_NAME);
        // Each value must have the type cast here; for example, an amount stored as a String
        // throws ClassCastException.
        amount = (Integer) map.get(KEY_AMOUNT);
        tariffGroupName = (String) map.get(KEY_TARIFF_GROUP_NAME);
        metaInfo = (String) map.get(KEY_META_INFO);
        String method = (String) map.get(KEY_PAY_METHOD);
        // The method is stored by name, so reordering PaymentMethod keeps saved args readable. An
        // unknown name throws IllegalArgumentException.
        payMethod = method != null ? PaymentMethod.valueOf(method) : null;
        scenarios = (String) map.get(KEY_SCENARIOS);
        mcc = (String) map.get(KEY_MCC);
        mnc = (String) map.get(KEY_MNC);
    }

    public PayMethodArgsWrapper(Bundle bundle) {
        this(toMap(bundle));
    }

    private static Map<String, Object> toMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        // Every key is copied, and keys this class does not know are ignored.
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map;
    }

    public void addToMap(Map<String, Object> map) {
        map.put(KEY_TRANSACTION_ID, transactionId);
        map.put(KEY_PAYMENT_TYPE, paymentType);
        map.put(KEY_PRODUCT_NAME, productName);
        map.put(KEY_CURRENCY_NAME, currency);
        map.put(KEY_AMOUNT, amount);
        map.put(KEY_TARIFF_GROUP_NAME, tariffGroupName);
        map.put(KEY_META_INFO, metaInfo);
        map.put(KEY_PAY_METHOD, payMethod != null ? payMethod.name() : null);
        map.put(KEY_SCENARIOS, scenarios);
        map.put(KEY_MCC, mcc);
        map.put(KEY_MNC, mnc);
    }

    @Override
    public Bundle toBundle() {
        Map<String, Object> map = new HashMap<>();
        addToMap(map);
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            // Only the amount goes in as an int; every other value is put as a String. Null fields
            // are still put, so their keys exist with null values and read back as null.
            if (e.getValue() instanceof Integer) {
                bundle.putInt(e.getKey(), (Integer) e.getValue());
            } else {
                bundle.putString(e.getKey(), (String) e.getValue());
            }
        }
        return bundle;
    }

    public boolean isTypeTariffGroup() {
        return VAL_PAYMENT_TYPE_TARIFF_GROUP_NAME.equals(paymentType);
    }

    public boolean isTypeCurrAndAmount() {
        return VAL_PAYMENT_TYPE_AMOUNT_N_CURRENCY.equals(paymentType);
    }

    /**
     * Needs a transaction id, a payment method, and a tariff group name or a currency and an
     * amount for its payment type. The amount's size is checked by the validators.
     */
    public boolean isValid() {
        // A payment type that matches neither known value is invalid.
        if (TextUtils.isEmpty(transactionId) || payMethod == null) {
            return false;
        }
        if (isTypeTariffGroup()) {
            return !TextUtils.isEmpty(tariffGroupName);
        }
        // A zero or negative amount passes here.
        return isTypeCurrAndAmount() && !TextUtils.isEmpty(currency) && amount != null;
    }

    /**
     * Takes amount and currency from the named tariff group's item for this method; false when
     * there is no such item.
     */
    public boolean setAmountAndCurrencyByTariffGroupIdAndMethod(Settings settings, PaymentMethod method) {
        // The method is matched by its enum name.
        TariffGroupItem item = settings.findTariffGroupItem(tariffGroupName, method.name());
        if (item == null) {
            return false;
        }
        // Any fraction of the price is dropped toward zero; for example, 49.99 gives 49.
        amount = item.getPrice().intValue();
        currency = item.getCurrency();
        return true;
    }

    public double getAmountAsRubCents(Settings settings) {
        return Currency_4.convertToRubles(settings, currency, amount);
    }

    public String getProductName() {
        return productName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public String getTariffGroupName() {
        return tariffGroupName;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    public PaymentMethod getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(PaymentMethod payMethod) {
        this.payMethod = payMethod;
    }

    public String getScenarios() {
        return scenarios;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    @Override
    public String toString() {
        // Null fields are listed too. HashMap gives no fixed key order.
        Map<String, Object> map = new HashMap<>();
        addToMap(map);
        return map.toString();
    }
}
