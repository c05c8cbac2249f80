package com.zenvolio.games.g2048.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Price table read once from the tariffs.json asset and looked up by mobile network code.
 */
public class TariffsStorage {
    private static final double DEFAULT_PRICE_VALUE = 33.52;

    private static TariffsStorage tariffsStorage;

    private JSONObject jsonObject;

    /**
     * Lazy singleton with no synchronization. The asset is read on the first call only.
     */
    public static TariffsStorage getInstance(Context context) {
        if (tariffsStorage == null) {
            tariffsStorage = new TariffsStorage(context);
        }
        return tariffsStorage;
    }

    private TariffsStorage(Context context) {
        try (InputStream inputStream = context.getResources().getAssets().open("tariffs.json");
             BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            // Lines are joined without their newline characters. This is harmless for JSON, where
            // line breaks are only whitespace.
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }
            jsonObject = new JSONObject(responseStrBuilder.toString());
        } catch (IOException|JSONException e) {
            // An asset that is missing or unreadable yields an empty object. With no "tariffs"
            // key, every lookup then falls back to the default price.
            jsonObject = new JSONObject();
        }
    }

    /**
     * Returns the price of the first entry whose "mnc" matches, ignoring case. A null or empty
     * mnc, no match, or a missing "tariffs" array all give DEFAULT_PRICE_VALUE.
     */
    public double findTariffByMNC(String mnc) {
        double price;
        if (jsonObject != null && mnc != null && mnc.length() != 0) {
            try {
                JSONArray array = jsonObject.getJSONArray("tariffs");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject tariff = (JSONObject) array.get(i);
                    String tariffMnc = tariff.optString("mnc");
                    // optDouble yields NaN when "price" is absent, so an entry that matches but
                    // has no price returns NaN instead of the default.
                    price = tariff.optDouble("price");
                    if (mnc.equalsIgnoreCase(tariffMnc)) {
                        return price;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            price = DEFAULT_PRICE_VALUE;
        } else {
            price  = DEFAULT_PRICE_VALUE;
        }

        return price;
    }
}
