/*
 * Carries the outcome of parsing a received SMS (sender, body, parser name, a two-slot result and
 * a template id) and moves it in and out of an Android Bundle. The Bundle constructor reads
 * exactly the keys that putToBundle writes.
 */
package com.belvaren.monetize.sms;

import android.os.Bundle;

public class SmsParsingResultWrapper {
    public final String from;
    public final String smsBody;
    public final String parserName;
    /**
     * Always a new two-slot array. The constructor copies slots 0 and 1, so the caller's array is
     * not shared. A null argument leaves both slots null, and an array shorter than two throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String[] parserResult = new String[2];
    public final String templateId;

    public static String NAME = SmsParsingResultWrapper.class.getName();

    public SmsParsingResultWrapper(String from, String smsBody, String parserName, String[] parserResult, String templateId) {
        this.from = from;
        this.smsBody = smsBody;
        this.parserName = parserName;
        if (parserResult != null) {
            this.parserResult[0] = parserResult[0];
            this.parserResult[1] = parserResult[1];
        }
        this.templateId = templateId;
    }

    /**
     * Slot 0 comes from the OK key and slot 1 from the CANCEL key; a missing key yields null from
     * getString.
     */
    public SmsParsingResultWrapper(Bundle bundle) {
        this(bundle.getString("com.belvaren.monetize.SMS_RECEIVED_FROM"),
                bundle.getString("com.belvaren.monetize.SMS_RECEIVED_MESSAGE"),
                bundle.getString("com.belvaren.monetize.SMS_PARSER_NAME"),
                new String[]{
                        bundle.getString("com.belvaren.monetize.SMS_PARSE_RESULT_OK"),
                        bundle.getString("com.belvaren.monetize.SMS_PARSE_RESULT_CANCEL")
                },
                bundle.getString("com.belvaren.monetize.SMS_TEMPLATE_ID"));
    }

    public Bundle toBundle() {
        Bundle ret = new Bundle();
        putToBundle(ret);
        return ret;
    }

    /**
     * Writes into the caller's Bundle, replacing values under the same keys and leaving other
     * entries in place.
     */
    public void putToBundle(Bundle ret) {
        ret.putString("com.belvaren.monetize.SMS_RECEIVED_FROM", from);
        ret.putString("com.belvaren.monetize.SMS_RECEIVED_MESSAGE", smsBody);
        ret.putString("com.belvaren.monetize.SMS_PARSER_NAME", parserName);
        if (parserResult != null) {
            ret.putString("com.belvaren.monetize.SMS_PARSE_RESULT_OK", parserResult[0]);
            ret.putString("com.belvaren.monetize.SMS_PARSE_RESULT_CANCEL", parserResult[1]);
        }
        ret.putString("com.belvaren.monetize.SMS_TEMPLATE_ID", templateId);
    }
}
