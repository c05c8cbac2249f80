package com.belvaren.monetize.entity.transact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.core.PurchaseResponse;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * A stored purchase: its arguments and the latest response for it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseTransaction {
    @JsonProperty("pay_args")
    private Map<String, Object> payArgs = new HashMap<>();

    @JsonProperty("response")
    private PurchaseResponse purchaseResponse;

    public BaseTransaction() {
    }

    public BaseTransaction(PayMethodArgsWrapper args, PurchaseResponse response) {
        args.addToMap(payArgs);
        this.purchaseResponse = response;
    }

    public PayMethodArgsWrapper getPayMethodArgsWrapper() {
        return new PayMethodArgsWrapper(payArgs);
    }

    public PurchaseResponse getPurchaseResponse() {
        return purchaseResponse;
    }

    public boolean isNotFinal() {
        return purchaseResponse.isNotFinal();
    }
}
