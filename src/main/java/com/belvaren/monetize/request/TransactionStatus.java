/*
 * Holds the outcome of a transaction status check. It is built either from an SMS already parsed
 * into SmsIncomingTransaction or from an HTTP reply carrying JSON. Both paths fill the same status
 * code, application response and optional registration block. RegInfo stores that block in one
 * shape whether it came from JSON fields or from an SmsIncomingRegistration, and toSms converts it
 * back. isFinalStatus tells whether the status is one of the three terminal codes.
 */
package com.belvaren.monetize.request;

import android.text.TextUtils;

import com.belvaren.monetize.httpclient.HttpRequestResult;
import com.belvaren.monetize.sms.SmsIncomingRegistration;
import com.belvaren.monetize.sms.SmsIncomingTransaction;
import com.belvaren.monetize.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionStatus {

    /**
     * Failed, unconfirmed and confirmed are terminal, while started (0) and money charged (1) are
     * not.
     */
    private static final Set<Integer> FINAL_STATES = Utils.setOf(SmsIncomingTransaction.TRANSACTION_STATUS_FAILED,
            SmsIncomingTransaction.TRANSACTION_STATUS_UNCONFIRMED, SmsIncomingTransaction.TRANSACTION_STATUS_CONFIRMED);

    /**
     * This is an inner, non-static class, so each RegInfo is tied to an enclosing
     * TransactionStatus instance.
     */
    public class RegInfo {

        private String msisdn;
        private int mcc;
        private int mnc;
        private int regionId;
        private List<String> available_payment_methods;

        public String getMsisdn() {
            return msisdn;
        }

        public int getMcc() {
            return mcc;
        }

        public int getMnc() {
            return mnc;
        }

        public int getRegionId() {
            return regionId;
        }

        public List<String> getAvailable_payment_methods() {
            return available_payment_methods;
        }

        /**
         * The opt lookups do not throw on missing keys: an absent msisdn gives "", absent numbers
         * give 0, and an absent method list gives an empty list.
         */
        public RegInfo(JSONObject b) {
            try {
                this.msisdn = b.optString("msisdn");
                this.mcc = b.optInt("mcc");
                this.mnc = b.optInt("mnc");
                this.regionId = b.optInt("regionId");
                this.available_payment_methods = parseStringArray(b.optJSONArray("available_payment_methods"));
            } catch (Exception e) {
            }
        }

        /**
         * Items that are not strings are converted by optString, and a null array yields an empty
         * list, never null.
         */
        private List<String> parseStringArray(JSONArray array) {
            List<String> methods = new ArrayList<String>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    methods.add(array.optString(i));
                }
            }
            return methods;
        }

        /**
         * If the registration returns a null Integer, unboxing it throws; the exception is
         * swallowed and that field and all later ones keep their defaults. A null refresh mask
         * leaves the method list null.
         */
        public RegInfo(SmsIncomingRegistration reg) {
            try {
                this.msisdn = reg.getPhoneNumber();
                this.mcc = reg.getMCC();
                this.mnc = reg.getMNC();
                this.regionId = reg.getRegionCode();
                this.available_payment_methods = SmsIncomingRegistration.payMethodsMaskToArray(reg.getPayMethodsRefreshFlag());
            } catch (Exception e) {

            }

        }

        /**
         * Turns the method list back into a bit mask, so [SMS, PAYPAL] gives 1 | 4 = 5.
         */
        public SmsIncomingRegistration toSms() {
            return new SmsIncomingRegistration(msisdn, regionId, SmsIncomingRegistration.payMethodsArrayToMask(available_payment_methods), mcc, mnc);
        }

    }

    private int status;
    private RegInfo regInfo;
    private String appResponse;
    private boolean success;

    public int getStatus() {
        return status;
    }

    public RegInfo getRegInfo() {
        return regInfo;
    }

    public boolean hasRegInfo() {
        return regInfo != null;
    }

    public String getAppResponse() {
        return appResponse;
    }

    public boolean isFinalStatus() {
        return FINAL_STATES.contains(status);
    }

    public boolean isSuccess() {
        return success;
    }

    public TransactionStatus(SmsIncomingTransaction sms) {
        this.status = sms.getTransactionStatus();
        this.appResponse = sms.getAnswerFromApplicationServer();
        if (sms.isRegistrationBlock()) {
            regInfo = new RegInfo(sms.getRegistrationBlock());
        }
    }

    /**
     * If the body is empty, or the request neither succeeded nor returned 200, nothing is parsed.
     * Status then stays 0, which equals the started code, success stays false, and appResponse and
     * regInfo stay null.
     */
    public TransactionStatus(HttpRequestResult rs) {
        if (!TextUtils.isEmpty(rs.answer) && (rs.isSuccess || rs.httpCode == 200)) {
            parseJSON(rs.answer);
        }
    }

    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_ERROR = "error";

    private void parseJSON(String answer) {

        try {

            // Malformed JSON throws here and the exception is swallowed, leaving every field at
            // its default.
            JSONObject obj = new JSONObject(answer);

            // success is true only when result is exactly "success"; any other value, including
            // "error", gives false.
            this.success = RESULT_SUCCESS.equals(obj.optString("result"));
            // A missing status becomes -1, which is not in FINAL_STATES, so such a reply never
            // counts as final.
            this.status = obj.optInt("status", -1);
            this.appResponse = obj.optString("app_response", "");


            JSONObject reg = obj.optJSONObject("reg_info");
            if (reg != null) {
                this.regInfo = new RegInfo(reg);
            }


        } catch (Exception e) {
        }


    }


}
