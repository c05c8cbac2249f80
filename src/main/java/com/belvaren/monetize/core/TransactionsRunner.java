/*
 * Tracks transaction handlers by runner id, each wrapped in a ProcessingRunner over a single leaf.
 * addTransactionHandler builds the runner, sets this class as its finish listener and stores it,
 * replacing any runner under the same id, then returns it to the caller. Events go to one runner,
 * STOP_HANDLER through interruptTransaction, or to all; a runner that reports finishing is removed
 * from the map.
 */
package com.belvaren.monetize.core;

import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.handlers.transact.TransactionHandler;
import com.belvaren.monetize.util.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TransactionsRunner implements ProcessingRunner.OnRunnerFinishedListener {


    /**
     * Runner id to runner; a HashMap with no lock of its own.
     */
    private Map<String, ProcessingRunner> transactionRunners = new HashMap<>();

    private Logging logging = new Logging(TransactionsRunner.class.getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };


    private IMonetizeServiceInternal serviceInternal;

    public TransactionsRunner(IMonetizeServiceInternal serviceInternal) {
        this.serviceInternal = serviceInternal;
    }

    public ProcessingRunner addTransactionHandler(Handler handler, PayMethodArgsWrapper args, String runnerId) {
        ProcessingRunner runner = new ProcessingRunner(serviceInternal,
                HandlerLeaf.mkLeaf(handler),
                runnerId,
                args.toBundle());
        // Lets onRunnerFinished remove the entry once the runner ends.
        runner.setOnRunnerFinishedListener(this);
        this.transactionRunners.put(runnerId, runner);
        logging.log("transaction with id " + runnerId + " added to queue");
        return runner;
    }

    public void interruptTransaction(String runnerId) {
        if (transactionRunners.containsKey(runnerId)) {
            logging.log("interrupt transaction handler with id " + runnerId);
            ProcessingRunner processingRunner = transactionRunners.get(runnerId);
            processingRunner.sendEventToHandler(new SystemEvent(SystemEventType.STOP_HANDLER, null));
        } else {
            // An unknown or already finished id is only logged.
            logging.log(runnerId + " can't interrupt transaction");
        }
    }

    /**
     * Hands an event, such as an incoming SMS, to each running transaction handler.
     */
    public void sendEventToAllHandlers(SystemEvent event) {
        // Iterates a copy, so an entry removed during delivery, such as through onRunnerFinished,
        // does not disturb the loop.
        for (ProcessingRunner runner : new ArrayList<>(transactionRunners.values())) {
            runner.sendEventToHandler(event);
        }
    }

    public boolean hasProcessingTransaction(String runnerId) {
        return transactionRunners.containsKey(runnerId);
    }


    public void removeTransactionHandler(String runnerId) {
        if (transactionRunners.containsKey(runnerId)) {
            logging.log("handler with id " + runnerId + " removed");
            transactionRunners.remove(runnerId);
        } else {
            logging.log(runnerId + " can't remove");
        }
    }

    @Override
    public void onRunnerFinished(String id) {
        logging.log("runner with id " + id + " finished");
        removeTransactionHandler(id);
    }

    public TransactionHandler getTransactionHandler(String runnerId) {
        // Expects a registered id; returns null when the leaf's handler is not a
        // TransactionHandler.
        ProcessingRunner processingRunner = transactionRunners.get(runnerId);
        return (processingRunner.getProcessingNodeTree().getHandler() instanceof TransactionHandler) ? (TransactionHandler) processingRunner.getProcessingNodeTree().getHandler() : null;
    }
}
