/*
 * Produces the text of an outgoing payment SMS in two parts. The system part joins eleven values
 * into ten semicolon-separated fields, and the meta part is returned as given. Values are
 * collected on the nested Builder through chained setters. build() refuses to create an instance
 * while any required value is null, so the formatting code can unbox the numeric and boolean
 * values without a check.
 */
package com.belvaren.monetize.sms;

import java.util.Arrays;
import java.util.Locale;

public class SmsOutgoingSmsPayChannel extends SmsOutgoingBase {
    /**
     * The same character that the format string in getSmsSystemPartString writes between fields.
     */
    public static final String BLOCK_SEPARATOR = ";";

    public final String prefix;
    public final String transactionId;
    /**
     * Declared MNC before MCC, but the system part prints MCC in the third field and MNC in the
     * fourth.
     */
    public final String MNC;
    public final String MCC;
    public final String IMEI;
    /**
     * Printed with no separator before currencyName, so 250 with "EUR" gives the single field
     * "250EUR".
     */
    public final Integer amountCents;
    public final String currencyName;
    /**
     * The only optional value in the system part; null prints as an empty field, so the count of
     * separators stays the same.
     */
    public final String tarifGroupId;
    public final String appVersion;
    public final Integer libVersion;
    public final Boolean registrationFlag;

    /**
     * Not checked by build(), so it may be null.
     */
    public final String metaInfo;

    private SmsOutgoingSmsPayChannel(Builder builder) {
        prefix = builder.prefix;
        transactionId = builder.transactionId;
        MNC = builder.MNC;
        MCC = builder.MCC;
        IMEI = builder.IMEI;
        amountCents = builder.amountCents;
        currencyName = builder.currencyName;
        tarifGroupId = builder.tarifGroupId;
        appVersion = builder.appVersion;
        libVersion = builder.libVersion;
        registrationFlag = builder.registrationFlag;
        metaInfo = builder.metaInfo;
    }

    @Override
    public String getSmsSystemPartString() {
        // Locale.US keeps %d output in ASCII digits whatever the device locale is;
        // registrationFlag becomes 1 for true and 0 for false in the last field.
        return String.format(
                Locale.US,
                /*
                P2PcH;MIsfFwdRpgjOHyrlKsdQcoVNwackQj;412;005;400000000000000;5000RUB;991234;12322;395;1
                 */
                "%s;%s;%s;%s;%s;%d%s;%s;%s;%d;%d",
                prefix,
                transactionId,
                MCC,
                MNC,
                IMEI,
                amountCents,
                currencyName,
                tarifGroupId ==  null ? "" : tarifGroupId,
                appVersion,
                libVersion,
                registrationFlag ? 1 : 0
        );
    }

    @Override
    public String getSmsMetaPartString() {
        return metaInfo;
    }

    /**
     * Setters return the same builder for chaining; the constructor copies every value out, so
     * changing the builder after build() leaves the built message unchanged.
     */
    public static class Builder {
        public String prefix;
        public String transactionId;
        public String MNC;
        public String MCC;
        public String IMEI;
        public Integer amountCents;
        public String currencyName;
        public String tarifGroupId;
        public String appVersion;
        public Integer libVersion;
        public Boolean registrationFlag;
        public String metaInfo;

        public Builder prefix(String prefix) {
            this.prefix = prefix;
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

        public Builder tarifGroupId(String tarifGroupId) {
            this.tarifGroupId = tarifGroupId;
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
         * Checks ten values and stops at the first null; tarifGroupId and metaInfo are left out,
         * so those two may stay unset.
         */
        private boolean validateFields() {
            for (Object o : Arrays.asList(prefix, transactionId, MNC, MCC, IMEI, amountCents, currencyName,
                    appVersion, libVersion, registrationFlag)) {
                if (o == null) {
                    return false;
                }
            }
            return true;
        }

        public SmsOutgoingSmsPayChannel build() {
            // A failed check throws an unchecked exception that does not say which value was null.
            if (!validateFields()) throw new RuntimeException("build failed: some arg == null");
            return new SmsOutgoingSmsPayChannel(this);
        }
    }
}
