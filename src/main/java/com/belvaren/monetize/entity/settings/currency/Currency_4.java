/*
 * Describes one exchange rate between two currency codes and converts amounts with it.
 * convertCurrencyAmount scans the currency entries in the given Settings for a pair matching in
 * either direction, then scales the amount by the rate; convertToRubles skips the lookup when the
 * source is already RUB.
 */
package com.belvaren.monetize.entity.settings.currency;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.entity.settings.DataObject;
import com.belvaren.monetize.entity.settings.Expiring;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.util.Logging;
import com.belvaren.monetize.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Currency_4 extends Expiring {
    private static Logging logger = new Logging(Currency_4.class.getCanonicalName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    public static String RUB = "RUB";

    @JsonProperty("cur_src")
    private String cur_src;

    @JsonProperty("val_src")
    private Double val_src;

    @JsonProperty("cur_dst")
    private String cur_dst;

    @JsonProperty("val_dst")
    private Double val_dst;

    public String getCur_src() {
        return cur_src;
    }

    public void setCur_src(String cur_src) {
        this.cur_src = cur_src;
    }

    public Double getVal_src() {
        return val_src;
    }


    public void setVal_src(Double val_src) {
        this.val_src = val_src;
    }

    public String getCur_dst() {
        return cur_dst;
    }

    public void setCur_dst(String cur_dst) {
        this.cur_dst = cur_dst;
    }

    public Double getVal_dst() {
        return val_dst;
    }

    public void setVal_dst(Double val_dst) {
        this.val_dst = val_dst;
    }


    /**
     * to convert from srcCurrency(USD) to dstCurrency(RUB)
     * step 1: find in settings a rate USD -> RUB, or the inverse rate RUB -> USD
     * step 2: convert input amountInSrcCurrency to output amountInDstCurrency by using Rule Of Three
     * amountInDstCurrency = amountInSrcCurrency * val_dst(RUB) / val_src(USD)
     *
     * @return amount converted to dst currency
     */
    public static double convertCurrencyAmount(Settings settings, String srcCurrency, String dstCurrency, double srcAmount) {

        Currency_4 matchedCurrency = null;
        boolean invertCurrency = false;
        // The break at the top of this loop ends the scan after the first entry that yields a
        // match, so earlier entries win over later ones.
        for (DataObject<Currency_4> doc : settings.getCurrencies().getData()) {
            if (matchedCurrency != null) {
                break;
            }
            for (Currency_4 cur : doc.getVal()) {
                // Codes are compared case-insensitively; within each rate the direct pair is
                // tested before the reversed pair, and the first rate matching either way ends the
                // inner loop.
                if (cur.getCur_dst().equalsIgnoreCase(dstCurrency) && cur.getCur_src().equalsIgnoreCase(srcCurrency)) {
                    matchedCurrency = cur;
                    break;
                }
                if (cur.getCur_dst().equalsIgnoreCase(srcCurrency) && cur.getCur_src().equalsIgnoreCase(dstCurrency)) {
                    matchedCurrency = cur;
                    invertCurrency = true;
                    break;
                }
            }
        }

        Utils.requireNotNullObject(matchedCurrency);
        // source units per one destination unit
        double dstVal;
        // Reversed pair example: stored RUB->USD with val_src=90 and val_dst=1; converting USD to
        // RUB gives dstVal = 1/90, so 100 USD becomes 100 / (1/90) = 9000 RUB.
        if (invertCurrency) {
            dstVal = matchedCurrency.getVal_dst() / matchedCurrency.getVal_src();
        } else {
            // Direct pair example: stored USD->RUB with val_src=1 and val_dst=90 gives dstVal =
            // 1/90, so 100 USD becomes 9000 RUB, the same result as the reversed entry.
            dstVal = matchedCurrency.getVal_src() / matchedCurrency.getVal_dst();
        }
        return 1.0 * srcAmount / dstVal;
    }

    public static double convertToRubles(Settings settings, String srcCurrency, double srcAmount) {
        //if Rubles - nothing to do, otherwise - convert
        double priceInRubles = srcAmount;
        // Case-insensitive, so "rub" also returns the amount unchanged without reading the
        // settings.
        if (!RUB.equalsIgnoreCase(srcCurrency)) {
            priceInRubles = convertCurrencyAmount(settings, srcCurrency, RUB, srcAmount);
        }
        return priceInRubles;
    }
}
