/*
 * Builds the text of an outgoing registration SMS. The Builder collects eight device and version
 * fields, build() refuses a null in any of them, and getSmsSystemPartString renders them as a
 * "reg" command. The meta part is always empty.
 */
package com.belvaren.monetize.sms;

import java.util.Arrays;
import java.util.Locale;

public class SmsOutgoingRegistration extends SmsOutgoingBase {
    public final String promotionId;
    public final String MNC;
    public final String MCC;
    public final String IMEI;
    public final String appVersion;
    public final Integer libVersion;
    public final String osVersion;
    /**
     * Every field here is required, so a built instance holds no nulls.
     */
    public final String mainDeviceAccount;

    private SmsOutgoingRegistration(Builder builder) {
        promotionId = builder.promotionId;
        MNC = builder.MNC;
        MCC = builder.MCC;
        IMEI = builder.IMEI;
        appVersion = builder.appVersion;
        libVersion = builder.libVersion;
        osVersion = builder.osVersion;
        mainDeviceAccount = builder.mainDeviceAccount;
    }

    @Override
    public String getSmsSystemPartString() {
        // MCC comes before MNC. For example, "p1", MCC "250", MNC "01", IMEI "123", app "2.0", lib
        // 7, OS "14" and account "user" render as "reg p1;250;01;123;2.0;7;14;user".
        return String.format(Locale.US, "reg %s;%s;%s;%s;%s;%d;%s;%s", promotionId, MCC, MNC, IMEI,
                appVersion, libVersion, osVersion, mainDeviceAccount);
    }

    @Override
    public String getSmsMetaPartString() {
        // Registration carries no meta text, so this returns an empty string rather than null.
        return "";
    }

    /**
     * The fields are private, so values can be set only through the chaining setters.
     */
    public static class Builder {
        private String promotionId;
        private String MNC;
        private String MCC;
        private String IMEI;
        private String appVersion;
        private Integer libVersion;
        private String osVersion;
        private String mainDeviceAccount;

        public Builder promotionId(String promotionId) {
            this.promotionId = promotionId;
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

        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder libVersion(Integer libVersion) {
            this.libVersion = libVersion;
            return this;
        }

        public Builder osVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public Builder mainDeviceAccount(String mainDeviceAccount) {
            this.mainDeviceAccount = mainDeviceAccount;
            return this;
        }

        /**
         * Checks all eight fields, and any null fails the build.
         */
        private boolean validateFields() {
            for (Object field : Arrays.asList(promotionId, MNC, MCC, IMEI, appVersion, libVersion,
                    osVersion, mainDeviceAccount)) {
                if (field == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Throws RuntimeException when a field is missing, so a built message never formats a
         * null.
         */
        public SmsOutgoingRegistration build() {
            if (!validateFields()) {
                throw new RuntimeException("build failed: some arg == null");
            }
            return new SmsOutgoingRegistration(this);
        }
    }
}
