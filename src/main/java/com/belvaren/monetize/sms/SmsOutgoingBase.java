package com.belvaren.monetize.sms;

import com.belvaren.monetize.util.Utils;

/**
 * An outgoing service SMS: a system part, then the meta part after ";" when there is one.
 */
public abstract class SmsOutgoingBase {

    public abstract String getSmsSystemPartString();

    public abstract String getSmsMetaPartString();

    public String toSmsString() {
        return Utils.join(";", getSmsSystemPartString(), getSmsMetaPartString());
    }
}
