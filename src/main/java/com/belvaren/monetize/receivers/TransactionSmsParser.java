package com.belvaren.monetize.receivers;

import android.content.Context;

import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.sms.SmsIncomingTransaction;
import com.belvaren.monetize.sms.SmsParsingResultWrapper;

/**
 * Recognises the server's transaction SMS: "status;guid[;R(registration)]>text".
 */
public class TransactionSmsParser {
    public static final String NAME = TransactionSmsParser.class.getName();

    /** Returns null when the text is not a transaction SMS or does not come from the server. */
    public static SmsParsingResultWrapper parse(Context context, String from, String body) {
        return SmsIncomingTransaction.getSmsTransactionMatcher(body).matches() && isFromServer(context, from)
                ? new SmsParsingResultWrapper(from, body, NAME, null, null) : null;
    }

    /** The server's SMS come from the settings' request_sn; false before any settings are stored. */
    static boolean isFromServer(Context context, String from) {
        return Settings.isAnySettingsIntoDb(context)
                && Settings.getInstanceCache(context).getSystemSettings().getRequest_sn().equals(from);
    }
}
