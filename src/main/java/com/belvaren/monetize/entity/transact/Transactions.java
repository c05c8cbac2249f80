package com.belvaren.monetize.entity.transact;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.db.CRUDable;
import com.belvaren.monetize.db.DbHelper;
import com.belvaren.monetize.parsing.JacksonShared;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored transactions, kept as one JSON row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Transactions extends CRUDable {
    @JsonProperty("transactions")
    private List<BaseTransaction> transactions = new ArrayList<>();

    /**
     * Loads the stored list, or gives an empty one when nothing is stored.
     */
    public static Transactions getInstance(Context context) {
        String json = DbHelper.getInstance(context).readJsonString(Transactions.class);
        Transactions stored = TextUtils.isEmpty(json) ? null : JacksonShared.newInstanceByJson(json, Transactions.class);
        return stored != null ? stored : new Transactions();
    }

    public List<BaseTransaction> getTransactions() {
        return transactions;
    }

    @Override
    public void onInstanceDirty() {
    }
}
