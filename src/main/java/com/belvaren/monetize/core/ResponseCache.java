package com.belvaren.monetize.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belvaren.monetize.util.Logging;

import java.util.ArrayList;
import java.util.Map;

/**
 * Keeps purchase responses in private preferences keyed by transaction id, so that a later
 * response for the same id overwrites the earlier one.
 */
public class ResponseCache {

    private SharedPreferences preferences;
    private volatile static ResponseCache instance;

    private Logging logger = new Logging(MonetizeService.class.getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    public ResponseCache(@NonNull Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on a volatile field; the context given on the first call wins, and
     * later contexts are ignored.
     */
    public static ResponseCache getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (ResponseCache.class) {
                if (instance == null) {
                    instance = new ResponseCache(context);
                }
            }
        }

        return instance;
    }

    /**
     * Prefixed with the package name so each host app gets its own preferences file.
     */
    private static String getPreferencesName(@NonNull Context context) {
        return context.getPackageName() + "_" + ResponseCache.class.getName();
    }

    /**
     * Null entries are skipped, and all puts are committed together by a single asynchronous
     * apply.
     */
    public void addPurchaseResponses(@NonNull ArrayList<PurchaseResponse> responses) {
        logger.log("add responses to cache " + responses);
        SharedPreferences.Editor editor = preferences.edit();
        for (PurchaseResponse response : responses) {
            if (response != null) {
                editor.putString(response.getTransactionId(), response.asJson());
            }
        }
        editor.apply();
    }

    public void addPurchaseResponse(@NonNull PurchaseResponse response) {
        logger.log("add response to cache " + response);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(response.getTransactionId(), response.asJson());
        editor.apply();
    }

    @NonNull
    public ArrayList<PurchaseResponse> getPurchaseResponses() {
        Map<String, ?> map = preferences.getAll();
        ArrayList<PurchaseResponse> responses = new ArrayList<PurchaseResponse>();

        for (String transactionId : map.keySet()) {
            PurchaseResponse response = getPurchaseResponse(transactionId);
            if (response != null) {
                responses.add(response);
            }
        }

        return responses;
    }

    /**
     * Read and clear are not atomic, so a response added between them is lost.
     */
    @NonNull
    public ArrayList<PurchaseResponse> extractPurchaseResponses() {
        ArrayList<PurchaseResponse> responses = getPurchaseResponses();
        preferences.edit().clear().apply();
        logger.log("cache cleared.");
        return responses;
    }

    /**
     * A missing or empty stored value gives null rather than a parse attempt.
     */
    @Nullable
    public PurchaseResponse getPurchaseResponse(@NonNull String transactionId) {
        String json = preferences.getString(transactionId, null);
        return !TextUtils.isEmpty(json) ? PurchaseResponse.newInstance(PurchaseResponse.class, json) : null;
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
