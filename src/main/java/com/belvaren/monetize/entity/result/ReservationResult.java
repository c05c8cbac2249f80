/*
 * Carries the reply to a number-reservation request: a code, service number, price, expiry time
 * and result status, plus the MCC, MNC, event id and pay-args id supplied by the caller. It is
 * built from an HTTP reply parsed with org.json, or rebuilt from a Bundle. saveToBundle and the
 * Bundle constructor use the same EXTRA_ keys, so a result can pass between components and come
 * back intact. isSuccess, isExist and timeIsUp then classify it.
 */
package com.belvaren.monetize.entity.result;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.entity.settings.data.Price;
import com.belvaren.monetize.httpclient.HttpRequestResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Result returns after requesting the reservation of the number
 */
public class ReservationResult {

    // extras
    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    public static final String EXTRA_CODE = "EXTRA_CODE";
    public static final String EXTRA_SERVICE_NUMBER = "EXTRA_SERVICE_NUMBER";
    public static final String EXTRA_EXPIRATION = "EXTRA_EXPIRATION";
    public static final String EXTRA_CURRENCY = "EXTRA_CURRENCY";
    public static final String EXTRA_AMOUNT = "EXTRA_AMOUNT";
    public static final String EXTRA_MCC = "EXTRA_MCC";
    public static final String EXTRA_MNC = "EXTRA_MNC";
    public static final String EXTRA_EVENT_ID = "EXTRA_EVENT_ID";
    public static final String EXTRA_PAY_ARGS_ID = "EXTRA_PAY_ARGS_ID";
    public static final String EXTRA_RESERVATION_DATA = "EXTRA_RESERVATION_DATA";

    /**
     * Compared case-sensitively with result, unlike the check in BaseServerResult.
     */
    private static final String RESULT_SUCCESS_STATUS = "success";
    private static final String RESULT_UNDEFINED_STATUS = "undefined";

    @JsonProperty("result")
    private String result;

    @JsonProperty("code")
    private String code;

    @JsonProperty("service_number")
    private String serviceNumber;

    @JsonProperty("expiration")
    private long expiration;

    @JsonProperty("amount")
    private long amount;

    @JsonProperty("currency")
    private String currency;

    @JsonProperty("mcc")
    private String mcc;

    @JsonProperty("mnc")
    private String mnc;

    @JsonProperty("event_id")
    private String eventId;

    @JsonProperty("pay_args_id")
    private String payArgsId;

    /**
     * Converts a timestamp with a numeric zone offset such as +0300 into epoch milliseconds. If
     * parsing fails, including on an empty string, the current time is returned, so the
     * reservation counts as expiring now.
     */
    private long getTime(String stringFormat) {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            date = format.parse(stringFormat);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    public ReservationResult() {
    }

    /**
     * Keys absent from the bundle leave strings null and longs 0, so an expiration of 0 makes
     * timeIsUp true at once.
     */
    public ReservationResult(Bundle bundle) {
        Log.d("ReservationResult", "bundle=" + bundle);
        code = bundle.getString(EXTRA_CODE);
        serviceNumber = bundle.getString(EXTRA_SERVICE_NUMBER);
        expiration = bundle.getLong(EXTRA_EXPIRATION);
        amount = bundle.getLong(EXTRA_AMOUNT);
        currency = bundle.getString(EXTRA_CURRENCY);
        result = bundle.getString(EXTRA_RESULT);

        mcc = bundle.getString(EXTRA_MCC);
        mnc = bundle.getString(EXTRA_MNC);
        eventId = bundle.getString(EXTRA_EVENT_ID);
        payArgsId = bundle.getString(EXTRA_PAY_ARGS_ID);
    }

    /**
     * Writes every field under the keys the Bundle constructor reads, so the two form a round
     * trip.
     */
    public void saveToBundle(Bundle bundle) {
        bundle.putString(EXTRA_CODE, code);
        bundle.putString(EXTRA_SERVICE_NUMBER, serviceNumber);
        bundle.putLong(EXTRA_EXPIRATION, expiration);
        bundle.putLong(EXTRA_AMOUNT, amount);
        bundle.putString(EXTRA_CURRENCY, currency);
        bundle.putString(EXTRA_RESULT, result);

        bundle.putString(EXTRA_MCC, mcc);
        bundle.putString(EXTRA_MNC, mnc);
        bundle.putString(EXTRA_EVENT_ID, eventId);
        bundle.putString(EXTRA_PAY_ARGS_ID, payArgsId);
    }

    /**
     * The caller's MCC, MNC, event id and pay-args id are always kept. The answer is parsed only
     * when it is non-empty and the request succeeded or returned 200 or 204. Any JSON error is
     * swallowed and leaves the remaining fields at their defaults.
     */
    public ReservationResult(HttpRequestResult hres, String mcc, String mnc, String eventId, String payArgsId) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.eventId = eventId;
        this.payArgsId = payArgsId;
        if (!TextUtils.isEmpty(hres.answer) &&
                (hres.isSuccess || hres.httpCode == 200
                        || hres.httpCode == 204)) {
            try {
                JSONObject json = new JSONObject(hres.answer);
                code = json.getString("code");
                serviceNumber = json.getString("service_number");
                amount = json.getLong("amount");
                currency = json.getString("currency");
                // Set once the keys above are read, so an answer lacking one is no success.
                result = json.getString("result");
                // A missing expiration becomes an empty string, which getTime turns into the
                // current time.
                expiration = getTime(json.optString("expiration"));
            } catch (Exception ignore) {
            }
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        saveToBundle(bundle);
        return bundle;
    }

    public String getCode() {
        return code;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public long getExpiration() {
        return expiration;
    }

    public long getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "ReservationResult: code=" + code + ", serviceNumber=" + serviceNumber
                + ", expiration=" + expiration + ", currency=" + currency + ", amount=" + amount
                + ", mcc=" + mcc + ", mnc=" + mnc + ", eventId=" + eventId + ", payArgsId=" + payArgsId
                + ", result=" + result;
    }

    /**
     * A null result, left by a failed or partial parse, gives false.
     */
    public boolean isSuccess() {
        return RESULT_SUCCESS_STATUS.equals(result);
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * The amount is cast to int, so values beyond the int range wrap around before reaching Price.
     */
    public String getPrice() {
        return (new Price((int) amount, currency)).toString();
    }

    /**
     * Only the literal status "undefined" counts as absent; a null result still counts as
     * existing.
     */
    public boolean isExist() {
        return !RESULT_UNDEFINED_STATUS.equals(result);
    }

    /**
     * Expiration is compared as epoch milliseconds, and time is up only once the clock has
     * strictly passed it.
     */
    public boolean timeIsUp() {
        return System.currentTimeMillis() > expiration;
    }

    public String getPayArgsId() {
        return payArgsId;
    }
}
