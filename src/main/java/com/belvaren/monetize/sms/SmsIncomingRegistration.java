/*
 * Parses and builds the registration block a payment server sends by SMS: a phone number, a region
 * code, a payment-method bit mask, an MCC and an MNC. A precompiled pattern splits the text into
 * five tokens. The two static helpers translate the mask to and from lists of PaymentMethod names,
 * and TransactionStatus.RegInfo uses them to move between the SMS and JSON forms. The second
 * constructor builds an instance directly from values, as RegInfo.toSms does.
 */
package com.belvaren.monetize.sms;

import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsIncomingRegistration {

    /**
     * False whenever parsing failed. Only a successful parse or the value constructor sets it to
     * true.
     */
    private boolean isValid;
    private String mSmsBody;
    private String phoneNumber;
    private Integer regionCode;
    private Integer payMethodsRefreshFlag;
    private Integer MCC;
    private Integer MNC;

    /**
     * Each method owns one bit, so a mask is the sum of its methods: 37 means SMS, PAYPAL and
     * MCOMMERCE (1 + 4 + 32).
     */
    public static final int FLAG_SMS = 1; //1
    public static final int FLAG_GOOGLE = 2; //2
    public static final int FLAG_PAYPAL = 4; //4
    public static final int FLAG_AMAZON = 8; //8
    public static final int FLAG_SAMSUNG = 16; //16
    public static final int FLAG_MCOMMERCE = 32; // 32
    public static final int FLAG_QIWI = 64; // 64


    /**
     * A body such as "5550100;12;5;250;1" yields phone "5550100", region 12, mask 5, MCC 250 and
     * MNC 1.
     */
    public SmsIncomingRegistration(String smsBody) {
        this.mSmsBody = smsBody;
        try {
            Matcher m = getSmsRegistrationMatcher(mSmsBody);
            if (!m.matches()) {
                isValid = false;
                // The throw routes a mismatch into the catch below, which also handles non-numeric
                // tokens rejected by parseInt.
                throw new RuntimeException("sms pattern not matched sms body");
            }

            this.phoneNumber = m.group(1);
            this.regionCode = Integer.parseInt(m.group(2));
            this.payMethodsRefreshFlag = Integer.parseInt(m.group(3));
            this.MCC = Integer.parseInt(m.group(4));
            this.MNC = Integer.parseInt(m.group(5));

            isValid = true;
        } catch (Exception e) {
            isValid = false;
            e.printStackTrace();
            // Utils.require is called with false and a message carrying the raw body and the
            // exception text. Fields parsed before the failure keep their values.
            Utils.require(false, "died when parsed smsBody:\"" + mSmsBody + "\", exception: " + e.toString());
        }
    }

    /**
     * Takes its arguments as given: isValid is set to true without checks, and the SMS body stays
     * null.
     */
    public SmsIncomingRegistration(String phone, Integer regionCode,
                                   Integer payMethodsRefreshFlag, Integer MCC, Integer MNC) {
        this.phoneNumber = phone;
        this.regionCode = regionCode;
        this.payMethodsRefreshFlag = payMethodsRefreshFlag;
        this.MCC = MCC;
        this.MNC = MNC;

        this.isValid = true;
    }

    private static final String NOT_SEP_REGEX = "[^;\\s]+";
    private static final String SEP_REGEX = "[;\\s]";
    /**
     * Matches five runs of characters other than ';' and whitespace, each pair split by exactly
     * one ';' or whitespace character, and the whole body must match. "a;b c;d;e" matches, but
     * "a;;b;c;d;e" does not, because empty tokens are not allowed.
     */
    private static final Pattern PATTERN_SMS_REGISTRATION = Pattern.compile(String.format("^(%1$s)%2$s(%1$s)%2$s(%1$s)%2$s(%1$s)%2$s(%1$s)$", NOT_SEP_REGEX, SEP_REGEX), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);


    public static Matcher getSmsRegistrationMatcher(String smsBody) {
        return PATTERN_SMS_REGISTRATION.matcher(smsBody);
    }

    public String getSmsBody() {
        return mSmsBody;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Integer getRegionCode() {
        return regionCode;
    }

    public Integer getPayMethodsRefreshFlag() {
        return payMethodsRefreshFlag;
    }

    public Integer getMCC() {
        return MCC;
    }

    public Integer getMNC() {
        return MNC;
    }


    /**
     * True only when every bit of flagConstant is set in the mask. A null mask throws on unboxing.
     */
    public boolean isFlagNeedToRefresh(int flagConstant) {
        return (getPayMethodsRefreshFlag() & flagConstant) == flagConstant;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Each flag bit is tested in turn, so the output order is always SMS, GOOGLE, PAYPAL, AMAZON,
     * SAMSUNG, MCOMMERCE, QIWI. Bits above 64 are ignored, so 130 gives only GOOGLE. A null
     * argument throws on unboxing.
     */
    public static List<String> payMethodsMaskToArray(Integer summaryBits) {

        List<String> methods = new ArrayList<String>();

        if ((summaryBits & SmsIncomingRegistration.FLAG_SMS) == SmsIncomingRegistration.FLAG_SMS) {
            methods.add(PaymentMethod.SMS.toString());
        }

        if ((summaryBits & SmsIncomingRegistration.FLAG_GOOGLE) == SmsIncomingRegistration.FLAG_GOOGLE) {
            methods.add(PaymentMethod.GOOGLE.toString());
        }

        if ((summaryBits & SmsIncomingRegistration.FLAG_PAYPAL) == SmsIncomingRegistration.FLAG_PAYPAL) {
            methods.add(PaymentMethod.PAYPAL.toString());
        }

        if ((summaryBits & SmsIncomingRegistration.FLAG_AMAZON) == SmsIncomingRegistration.FLAG_AMAZON) {
            methods.add(PaymentMethod.AMAZON.toString());
        }

        if ((summaryBits & SmsIncomingRegistration.FLAG_SAMSUNG) == SmsIncomingRegistration.FLAG_SAMSUNG) {
            methods.add(PaymentMethod.SAMSUNG.toString());
        }

        if ((summaryBits & SmsIncomingRegistration.FLAG_MCOMMERCE) == SmsIncomingRegistration.FLAG_MCOMMERCE) {
            methods.add(PaymentMethod.MCOMMERCE.toString());
        }

        if ((summaryBits & SmsIncomingRegistration.FLAG_QIWI) == SmsIncomingRegistration.FLAG_QIWI) {
            methods.add(PaymentMethod.QIWI.toString());
        }

        return methods;
    }

    /**
     * Names are compared case-sensitively with PaymentMethod.name(). Unknown names are skipped and
     * duplicates set the same bit again. An empty list gives 0, and a null list throws
     * NullPointerException.
     */
    public static Integer payMethodsArrayToMask(List<String> methods) {

        Integer summaryBits = 0;

        for (String method : methods) {

            if (method.equals(PaymentMethod.SMS.name())) {
                summaryBits |= SmsIncomingRegistration.FLAG_SMS;
            }

            if (method.equals(PaymentMethod.GOOGLE.name())) {
                summaryBits |= SmsIncomingRegistration.FLAG_GOOGLE;
            }

            if (method.equals(PaymentMethod.PAYPAL.name())) {
                summaryBits |= SmsIncomingRegistration.FLAG_PAYPAL;
            }

            if (method.equals(PaymentMethod.AMAZON.name())) {
                summaryBits |= SmsIncomingRegistration.FLAG_AMAZON;
            }

            if (method.equals(PaymentMethod.SAMSUNG.name())) {
                summaryBits |= SmsIncomingRegistration.FLAG_SAMSUNG;
            }

            if (method.equals(PaymentMethod.MCOMMERCE.name())) {
                summaryBits |= SmsIncomingRegistration.FLAG_MCOMMERCE;
            }

            if (method.equals(PaymentMethod.QIWI.name())) {
                summaryBits |= SmsIncomingRegistration.FLAG_QIWI;
            }

        }

        return summaryBits;
    }
}
