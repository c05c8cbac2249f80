package com.belvaren.monetize.handlers.transact;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;

/**
 * Hands the stored transactions that are not final to the clients as restored, and ends.
 */
@Deprecated
public class PendingTransactionsHandler extends Handler {

    @Override
    public HandlerType getHandlerType() {
        return HandlerType.PENDING_TRANSACTIONS;
    }

    @Override
    public void run() {
        getRunner().getService().getTransactionsManager().notifyClientsAboutTransactionsRestored(null);
        setNextHandlerType(null);
        sendEventToRunner(HandlerState.JOB_FINISHED);
    }
}
