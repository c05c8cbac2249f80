/*
 * Queries the payment-status endpoint for one transaction and wraps the HTTP reply in a
 * TransactionStatus. The constructor keeps the handler and its pay arguments. getTransactionStatus
 * puts the carrier codes, registration state and device details into a GET request, runs it
 * through HttpRequest.get() and hands the result to TransactionStatus for parsing.
 */
package com.belvaren.monetize.request;

import android.text.TextUtils;

import com.belvaren.monetize.base64.Base64;
import com.belvaren.monetize.core.Monetize;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.entity.registration.RegInit;
import com.belvaren.monetize.handlers.transact.TransactionHandler;
import com.belvaren.monetize.httpclient.HttpRequest;
import com.belvaren.monetize.httpclient.HttpRequestOptions;
import com.belvaren.monetize.httpclient.HttpRequestResult;
import com.belvaren.monetize.httpclient.MSDKRequest;
import com.belvaren.monetize.util.Logging;
import com.belvaren.monetize.util.ServiceUtils;

public class TransactionRequest {

    /**
     * Logging subclass whose isDBG override always returns true for this class.
     */
    private Logging logging = new Logging(TransactionRequest.class) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    private TransactionHandler handler;
    private PayMethodArgsWrapper args;

    public TransactionRequest(TransactionHandler handler) {
        this.handler = handler;
        // The argument object is fetched once here and reused by every getTransactionStatus call.
        this.args = handler.getPayArguments();
    }

    public TransactionStatus getTransactionStatus() {

        ServiceUtils utils = new ServiceUtils(handler.getContext());

        String eventId = args.getTransactionId();

        // A non-empty MCC from the pay arguments wins, and only a null or empty value falls back
        // to ServiceUtils.getBestMcc(). The MNC below follows the same rule.
        String mcc = null;
        if (TextUtils.isEmpty(args.getMcc())) {
            mcc = utils.getBestMcc();
        } else {
            mcc = args.getMcc();
        }

        String mnc = null;
        if (TextUtils.isEmpty(args.getMnc())) {
            mnc = utils.getBestMnc();
        } else {
            mnc = args.getMnc();
        }

        logging.log("get transaction status with mcc=" + mcc + " mnc=" + mnc + " eventId=" + eventId);

        // Registered apps send NOT_RECEIVE_REG_INFO and unregistered ones send RECEIVE_HTTP_BLOCK.
        RegInit regState = RegInit.NOT_RECEIVE_REG_INFO;

        if (!AppRegistration.isRegistered(handler.getContext())) {
            regState = RegInit.RECEIVE_HTTP_BLOCK;
        }

        // The reg parameter is the enum ordinal, so reordering the RegInit constants changes what
        // the server receives. The product name is sent as Base64 of its default-charset bytes, or
        // as null when there is none.
        HttpRequestOptions opt = MSDKRequest.get("/api3/payment_status", handler.getContext()).
                domain("status.payments.example").path("/api3/payment_status").
                query("reg", String.valueOf(regState.ordinal())).
                query("event_id", eventId).
                query("MNC", mnc).
                query("MCC", mcc).
                query("account", utils.getPrimaryAccountName("")).
                query("imei", utils.getIMEI()).
                query("payment_method", "" + handler.getPaymentMethod()).
                query("ver", Monetize.LIB_VERSION.toString()).
                query("product_name", handler.getPayArguments().getProductName() != null ? Base64.encode(handler.getPayArguments().getProductName().getBytes()) : null).
                build();


        HttpRequest req = new HttpRequest(handler.getContext(), opt);
        HttpRequestResult rs = req.get();

        // The constructor parses the body only when it is non-empty and the request either
        // succeeded or returned 200.
        return new TransactionStatus(rs);
    }
}
