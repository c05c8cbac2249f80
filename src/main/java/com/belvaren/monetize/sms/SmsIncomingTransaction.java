/*
 * Parses a transaction-status SMS into a status code, a transaction id, an optional embedded
 * registration block and free server text. The constructor matches the body against one pattern
 * and passes any R(...) block to SmsIncomingRegistration. TransactionStatus reads the parsed
 * fields from its getters.
 */
package com.belvaren.monetize.sms;

import com.belvaren.monetize.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsIncomingTransaction {
    private boolean isValid;
    private String mSmsBody;
    private Integer transactionStatus;
    private String transactionId;
    private SmsIncomingRegistration registrationBlock;
    private String answerFromServer;

    public static final int TRANSACTION_STATUS_STARTED = 0;
    public static final int TRANSACTION_STATUS_MONEY_CHARGED = 1;
    public static final int TRANSACTION_STATUS_FAILED = 2;
    public static final int TRANSACTION_STATUS_UNCONFIRMED = 3;
    public static final int TRANSACTION_STATUS_CONFIRMED = 4;

    /**
     * The layout is status;id, then an optional ';', then an optional R(five ';'-separated
     * tokens), then '>' and the server text. For example, "4;ab12;R(5550100;12;5;250;1)>ok" gives
     * status 4, id "ab12", that block and "ok".
     */
    private static final Pattern PATTERN_SMS_TRANSACTION = Pattern.compile("^([^;]+);([^;]+);?(R\\(([^;]+;[^;]+;[^;]+;[^;]+;[^;]+)\\))?\\>(.*)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final int GROUP_TR_STATUS = 1;
    private static final int GROUP_GUID = 2;
    /**
     * Group 3 is the whole R(...) wrapper, and group 4 is the text inside it.
     */
    private static final int GROUP_REG = 4;
    private static final int GROUP_SRV_TXT = 5;
    //статус, guid, R(), txt после >

    public String getmSmsBody() {
        return mSmsBody;
    }

    public boolean isValid() {
        return isValid;
    }

    public Integer getTransactionStatus() {
        return transactionStatus;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public SmsIncomingRegistration getRegistrationBlock() {
        return registrationBlock;
    }

    public boolean isRegistrationBlock() {
        return getRegistrationBlock() != null;
    }

    public String getAnswerFromApplicationServer() {
        return answerFromServer;
    }

    public SmsIncomingTransaction(String smsBody) {
        this.mSmsBody = smsBody;

        try {
            Matcher m = getSmsTransactionMatcher(smsBody);
            if (!m.matches()) {
                isValid = false;
                throw new RuntimeException("sms pattern not matched sms body");
            }

            // A non-numeric status makes parseInt throw, which marks the message invalid. The
            // number is not range-checked against the status constants.
            this.transactionStatus = Integer.parseInt(m.group(GROUP_TR_STATUS));
            this.transactionId = m.group(GROUP_GUID);
            // A block that fails its own parse is caught inside SmsIncomingRegistration. This
            // object then stays valid while the block reports isValid false.
            this.registrationBlock = (m.group(GROUP_REG) != null) ? new SmsIncomingRegistration(m.group(GROUP_REG)) : null;
            // Everything after '>' is kept, and it may be empty.
            this.answerFromServer = m.group(GROUP_SRV_TXT);

            isValid = true;
        } catch (Exception e) {
            isValid = false;
            e.printStackTrace();
            Utils.require(false, "died when parsed smsBody:\"" + smsBody + "\", exception: " + e.toString());
        }
    }

    public static Matcher getSmsTransactionMatcher(String smsBody) {
        return PATTERN_SMS_TRANSACTION.matcher(smsBody);
    }


    @Override
    public String toString() {
        return mSmsBody;
    }



}
