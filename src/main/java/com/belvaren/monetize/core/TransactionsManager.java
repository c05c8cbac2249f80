/*
 * Keeps the stored transactions, each a payment argument set paired with its purchase response,
 * and writes the list back through rewriteJsonObject after each change. Additions, removals and
 * replacements edit the list under its own lock; replacement matches by transaction id and appends
 * when nothing matches. notifyClientsAboutTransactionsRestored hands registered clients a list of
 * responses, by default taken from the non-final stored transactions, which empties the stored
 * list.
 */
package com.belvaren.monetize.core;

import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.transact.BaseTransaction;
import com.belvaren.monetize.entity.transact.Transactions;
import com.belvaren.monetize.util.Logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TransactionsManager {

    private final IMonetizeServiceInternal serviceInternal;

    private Transactions db;

    /**
     * Shared client set, also the lock while notifying; the loop below types each element as
     * IRestoreTransactionsListener, which compiles only because MonetizeServiceListener is
     * assignable to it.
     */
    private final Set<MonetizeServiceListener> clients;

    private Logging logging = new Logging(getClass().getSimpleName()) {

        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    public TransactionsManager(IMonetizeServiceInternal serviceInternal, Set<MonetizeServiceListener> clients) {
        this.clients = clients;
        this.serviceInternal = serviceInternal;
        // db is loaded only when the service already has a context.
        if (serviceInternal.getContext() != null) {
            db = Transactions.getInstance(serviceInternal.getContext());
        }
    }

    public void notifyClientsAboutTransactionsRestored(ArrayList<PurchaseResponse> purchaseResponses) {
        logging.log("notify clients about transactions restored");
        synchronized (clients) {
            if (!clients.isEmpty()) {
                // Null means read from storage; a given list is sent as is. Nothing is sent when
                // the list is empty.
                if (purchaseResponses == null) {
                    purchaseResponses = extractNotFinalPurchaseResponses();
                }
                for (IRestoreTransactionsListener restoreTransactionsListener : clients) {
                    if ((restoreTransactionsListener != null) && (purchaseResponses.size() != 0)) {
                        restoreTransactionsListener.onTransactionsRestored(purchaseResponses);
                    }
                }
            }
        }
    }

    public void addTransaction(PayMethodArgsWrapper argsWrapper, PurchaseResponse response) {
        logging.log("add transaction");
        synchronized (db.getTransactions()) {
            db.getTransactions().add(new BaseTransaction(argsWrapper, response));
        }
        rewriteJson(true);
    }


    public void removeTransaction(BaseTransaction transaction) {
        logging.log("remove transaction " + transaction);
        synchronized (db.getTransactions()) {
            // Removal goes by BaseTransaction equality, and storage is rewritten even when no
            // element matched.
            if (db.getTransactions().size() != 0) {
                db.getTransactions().remove(transaction);
                rewriteJson(true);
            }
        }
    }

    public void replaceTransaction(BaseTransaction transaction, String transactionId) {
        logging.log("save transaction with status=" + transaction.getPurchaseResponse().getCode());
        synchronized (db.getTransactions()) {
            // The first entry whose argument id equals transactionId is replaced: ids [A, B] with
            // B give [A, new]; with C the list becomes [A, B, new].
            for (int i = 0; i < db.getTransactions().size(); i++) {
                BaseTransaction stored = db.getTransactions().get(i);
                if (stored.getPayMethodArgsWrapper().getTransactionId().equals(transactionId)) {
                    logging.log("replace transaction with id=" + transactionId);
                    db.getTransactions().set(i, transaction);
                    rewriteJson(true);
                    return;
                }
            }
            logging.log("add transaction with id=" + transactionId);
            db.getTransactions().add(transaction);
            rewriteJson(true);
        }
    }

    private ArrayList<PurchaseResponse> extractNotFinalPurchaseResponses() {
        synchronized (db.getTransactions()) {
            ArrayList<PurchaseResponse> purchaseResponses = new ArrayList<>();
            boolean rewriteNeeded = false;
            // Drains the whole list: final transactions are discarded, non-final ones yield their
            // responses. For [final, not final] one response comes back and the list is empty;
            // storage is rewritten only when a non-final one was found.
            while (!db.getTransactions().isEmpty()) {
                BaseTransaction transaction = db.getTransactions().remove(0);
                if (transaction.isNotFinal()) {
                    purchaseResponses.add(transaction.getPurchaseResponse());
                    rewriteNeeded = true;
                }
            }
            rewriteJson(rewriteNeeded);
            return purchaseResponses;
        }
    }

    private void rewriteJson(boolean rewriteNeeded) {
        if (rewriteNeeded) {
            db.rewriteJsonObject(serviceInternal.getContext());
            logging.log("rewrite json");
        }
    }

    public List<BaseTransaction> getTransactions() {
        // The lock covers only fetching the list; the returned list is the one the other methods
        // lock on.
        synchronized (db.getTransactions()) {
            return db.getTransactions();
        }
    }

    public int getSize() {
        synchronized (db.getTransactions()) {
            return db.getTransactions().size();
        }
    }

    public boolean hasTransactions() {
        synchronized (db.getTransactions()) {
            return db.getTransactions().size() != 0;
        }
    }

}
