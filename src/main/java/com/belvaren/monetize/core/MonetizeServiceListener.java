package com.belvaren.monetize.core;

/**
 * A client of MonetizeService: it hears purchases, library init, restored transactions and the
 * end of each runner.
 */
public interface MonetizeServiceListener extends PurchaseListener, LibraryInitListener, IRestoreTransactionsListener {
    /**
     * Called once a task the service ran has ended, with the id that task was started under.
     */
    void onRunnerFinished(String runnerId);
}
