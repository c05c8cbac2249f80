package com.belvaren.monetize.receivers;

import com.belvaren.monetize.sms.SmsIncomingTransaction;
import com.belvaren.monetize.sms.SmsParsingResultWrapper;

/**
 * Recognises the server's transaction SMS: "status;guid[;R(registration)]>text".
 */
public class TransactionSmsParser {
    public static final String NAME = TransactionSmsParser.class.getName();

    /** Returns null when the text is not a transaction SMS. */
    public static SmsParsingResultWrapper parse(String from, String body) {
        return SmsIncomingTransaction.getSmsTransactionMatcher(body).matches()
                ? new SmsParsingResultWrapper(from, body, NAME, null, null) : null;
    }
}
