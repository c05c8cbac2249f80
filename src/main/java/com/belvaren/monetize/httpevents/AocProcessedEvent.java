package com.belvaren.monetize.httpevents;

import android.content.Context;

import com.belvaren.monetize.httpclient.HttpRequestOptions;
import com.belvaren.monetize.sms.SmsParsingResultWrapper;

/**
 * Reports how an operator's confirmation (AOC) request ended.
 */
public class AocProcessedEvent extends BaseEvent {
    public enum ResultCode {
        SUCCESS,
        SEND_RESP_SMS_FAILED,
        AOC_CANCELLED
    }

    private final boolean resultAoc;
    private final boolean confirmAoc;
    private final SmsParsingResultWrapper sms;
    private final ResultCode resultCode;
    private final int payMethod;
    private final String transactionId;

    public AocProcessedEvent(Context context, boolean resultAoc, boolean confirmAoc, SmsParsingResultWrapper sms,
                             ResultCode resultCode, int payMethod, String transactionId) {
        super(context, "aoc");
        this.resultAoc = resultAoc;
        this.confirmAoc = confirmAoc;
        this.sms = sms;
        this.resultCode = resultCode;
        this.payMethod = payMethod;
        this.transactionId = transactionId;
    }

    @Override
    void addQueries(HttpRequestOptions.QueryBuilder queries) {
        queries.query("result", String.valueOf(resultAoc))
                .query("confirm", String.valueOf(confirmAoc))
                .query("code", resultCode.name())
                .query("payment_method", String.valueOf(payMethod))
                .query("event_id", transactionId)
                .query("template_id", sms != null ? sms.templateId : null)
                .query("from", sms != null ? sms.from : null);
    }
}
