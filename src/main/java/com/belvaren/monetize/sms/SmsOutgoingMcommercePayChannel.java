/*
 * Builds the text of an outgoing payment-request SMS for the mobile-commerce channel. A Builder
 * collects the fields, build() rejects the message if any required field is null, and the private
 * constructor copies the fields into finals. getSmsSystemPartString renders them as one
 * ';'-separated command, and getSmsMetaPartString returns the optional meta text.
 */
package com.belvaren.monetize.sms;

import java.util.Arrays;
import java.util.Locale;

public class SmsOutgoingMcommercePayChannel extends SmsOutgoingBase {
    public final String promotionId;
    public final String transactionId;
    public final String MNC;
    public final String MCC;
    public final String IMEI;
    public final Integer amountCents;
    public final String currencyName;
    public final String appVersion;
    public final Integer libVersion;
    public final Boolean registrationFlag;
    /**
     * The builder does not check this field, so it may be null.
     */
    public final String metaInfo;

    private SmsOutgoingMcommercePayChannel(Builder builder) {
        promotionId = builder.promotionId;
        transactionId = builder.transactionId;
        MNC = builder.MNC;
        MCC = builder.MCC;
        IMEI = builder.IMEI;
        amountCents = builder.amountCents;
        currencyName = builder.currencyName;
        appVersion = builder.appVersion;
        libVersion = builder.libVersion;
        registrationFlag = builder.registrationFlag;
        metaInfo = builder.metaInfo;
    }

    @Override
    public String getSmsSystemPartString() {
        // MCC comes before MNC, and amount and currency have no separator between them. For
        // example, "p1", "t9", MCC "250", MNC "01", IMEI "123", 199, "USD", "2.0", 7 and true
        // render as "mcpay p1;t9;250;01;123;199USD;2.0;7;1". Locale.US keeps the %d output in
        // ASCII digits whatever the device locale is.
        return String.format(Locale.US, "mcpay %s;%s;%s;%s;%s;%d%s;%s;%s;%d", promotionId,
                transactionId, MCC, MNC, IMEI, amountCents, currencyName, appVersion, libVersion, !registrationFlag ? 0 : 1);
    }

    @Override
    public String getSmsMetaPartString() {
        // Returns null when metaInfo was never set.
        return metaInfo;
    }

    /**
     * The fields are public, and each setter returns the builder for chaining. build() does not
     * reset the builder, so it can produce further messages with the same values.
     */
    public static class Builder {
        public String promotionId;
        public String transactionId;
        public String MNC;
        public String MCC;
        public String IMEI;
        public Integer amountCents;
        public String currencyName;
        public String appVersion;
        public Integer libVersion;
        public Boolean registrationFlag;
        public String metaInfo;
        
        public Builder promotionId(String promotionId) {
            this.promotionId = promotionId;
            return this;
        }
        
        public Builder transactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder MNC(String MNC) {
            this.MNC = MNC;
            return this;
        }

        public Builder MCC(String MCC) {
            this.MCC = MCC;
            return this;
        }

        public Builder IMEI(String IMEI) {
            this.IMEI = IMEI;
            return this;
        }

        public Builder amountCents(Integer amountCents) {
            this.amountCents = amountCents;
            return this;
        }

        public Builder currencyName(String currencyName) {
            this.currencyName = currencyName;
            return this;
        }

        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder libVersion(Integer libVersion) {
            this.libVersion = libVersion;
            return this;
        }

        public Builder registrationFlag(Boolean registrationFlag) {
            this.registrationFlag = registrationFlag;
            return this;
        }

        public Builder metaInfo(String metaInfo) {
            this.metaInfo = metaInfo;
            return this;
        }

        /**
         * Checks every field except metaInfo, and a single null fails the whole build.
         */
        private boolean validateFields() {
            for (Object field : Arrays.asList(promotionId, transactionId, MNC, MCC, IMEI, amountCents, currencyName,
                    appVersion, libVersion, registrationFlag)) {
                if (field == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Without this check, %s would print "null" and unboxing registrationFlag would throw
         * inside the format call.
         */
        public SmsOutgoingMcommercePayChannel build() {
            if (!validateFields()) {
                throw new RuntimeException("build failed: some arg == null");
            }
            return new SmsOutgoingMcommercePayChannel(this);
        }
    }
}
