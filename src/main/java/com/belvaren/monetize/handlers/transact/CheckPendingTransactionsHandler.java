package com.belvaren.monetize.handlers.transact;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.TransactionsRunner;
import com.belvaren.monetize.entity.transact.BaseTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of library init: resumes each stored transaction that is not final with its own
 * TransactionHandler, then goes on to SDK_INIT.
 */
public class CheckPendingTransactionsHandler extends Handler {

    @Override
    public HandlerType getHandlerType() {
        return HandlerType.CHECK_PENDING_TRANSACTIONS_HANDLER;
    }

    @Override
    public void run() {
        TransactionsRunner runner = getRunner().getService().getTransactionsRunner();
        List<BaseTransaction> pending = new ArrayList<>();
        for (BaseTransaction transaction : getRunner().getService().getTransactionsManager().getTransactions()) {
            if (transaction.isNotFinal()) {
                pending.add(transaction);
            }
        }
        for (BaseTransaction transaction : pending) {
            String id = transaction.getPayMethodArgsWrapper().getTransactionId();
            if (!runner.hasProcessingTransaction(id)) {
                logging.log("resume transaction " + id);
                runner.addTransactionHandler(new TransactionHandler(), transaction.getPayMethodArgsWrapper(), id).run();
            }
        }
        setNextHandlerType(HandlerType.SDK_INIT);
        sendEventToRunner(HandlerState.JOB_FINISHED);
    }
}
