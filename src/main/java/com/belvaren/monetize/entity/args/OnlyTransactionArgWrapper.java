package com.belvaren.monetize.entity.args;

import android.os.Bundle;

/**
 * Task arguments that carry only a transaction id; the service runs a task under this id.
 */
public class OnlyTransactionArgWrapper {
    public static final String KEY_TRANSACTION_ID = "KEY_TRANSACTION_ID";

    protected String transactionId;

    public OnlyTransactionArgWrapper(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // MonetizeService.addTask reads this key as the runner id, and that id is later passed to
        // onRunnerFinished.
        bundle.putString(KEY_TRANSACTION_ID, transactionId);
        return bundle;
    }
}
