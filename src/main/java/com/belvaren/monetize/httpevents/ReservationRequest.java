package com.belvaren.monetize.httpevents;

import android.content.Context;

import com.belvaren.monetize.core.Monetize;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.result.ReservationResult;
import com.belvaren.monetize.httpclient.HttpRequest;
import com.belvaren.monetize.httpclient.HttpRequestOptions;
import com.belvaren.monetize.httpclient.MSDKRequest;
import com.belvaren.monetize.util.ServiceUtils;

/**
 * Asks the server to reserve a service number and code for a payment from another phone
 * (GET /api3/reservation). It blocks, so it runs off the main thread.
 */
public class ReservationRequest {
    private final Context context;
    private final PayMethodArgsWrapper args;
    private final String eventId;
    private final String mcc;
    private final String mnc;

    public ReservationRequest(Context context, PayMethodArgsWrapper args, String eventId, String mcc, String mnc) {
        this.context = context;
        this.args = args;
        this.eventId = eventId;
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public ReservationResult getReservationResult() {
        String path = "/api3/reservation";
        HttpRequestOptions options = MSDKRequest.get(path, context)
                .query("event_id", eventId)
                .query("mcc", mcc)
                .query("mnc", mnc)
                .query("payment_method", args.getPayMethod() != null ? args.getPayMethod().name() : null)
                .query("amount", args.getAmount() != null ? args.getAmount().toString() : null)
                .query("currency", args.getCurrency())
                .query("tariff_group", args.getTariffGroupName())
                .query("promotion", new ServiceUtils(context).getPromotionId().toString())
                .query("ver", Monetize.LIB_VERSION.toString())
                .build();
        return new ReservationResult(new HttpRequest(context, options).get(), mcc, mnc, eventId, args.getTransactionId());
    }
}
