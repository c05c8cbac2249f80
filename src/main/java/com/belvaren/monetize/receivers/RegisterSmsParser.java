package com.belvaren.monetize.receivers;

import android.content.Context;

import com.belvaren.monetize.sms.SmsIncomingRegistration;
import com.belvaren.monetize.sms.SmsParsingResultWrapper;

/**
 * Recognises the server's registration SMS: "phone;region;flags;mcc;mnc".
 */
public class RegisterSmsParser {
    public static final String NAME = RegisterSmsParser.class.getName();

    /** Returns null when the text is not a registration SMS or does not come from the server. */
    public static SmsParsingResultWrapper parse(Context context, String from, String body) {
        return SmsIncomingRegistration.getSmsRegistrationMatcher(body).matches() && TransactionSmsParser.isFromServer(context, from)
                ? new SmsParsingResultWrapper(from, body, NAME, null, null) : null;
    }
}
