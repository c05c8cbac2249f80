package com.belvaren.monetize.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belvaren.monetize.httpevents.FatalErrorEvent;
import com.belvaren.monetize.httpevents.SmsEvent;
import com.belvaren.monetize.util.Logging;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Owns the shared thread pool and the table of running transactions, and routes incoming system
 * intents to their runners.
 */
public class ProcessingManager implements ThrowableExecutorService.ThrowableExecutionHandler {
    private Logging logger = new Logging(this) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    /**
     * Any throwable escaping a pooled task is reported as a fatal error event carrying only the
     * exception message.
     */
    @Override
    public void throwableExecutionHandler(Runnable r, Throwable thrownException) {
        thrownException.printStackTrace();
        new FatalErrorEvent(serviceInternal.getContext(),
                FatalErrorEvent.ErrorCode.EXCEPTION,
                "",
                "",
                thrownException.getMessage()).start();
    }

    private static final int THREADS_COUNT = 3;
    public static final String TRANSACTION_ID = "TRANSACTION_ID";
    /**
     * A fixed pool of three threads with an unbounded queue: extra handlers wait rather than being
     * rejected.
     */
    private ExecutorService mExecutorService = new ThrowableExecutorService(THREADS_COUNT, THREADS_COUNT, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), this);
    private IMonetizeServiceInternal serviceInternal;
    private final Map<String, ProcessingRunner> mIdToRunner = new HashMap<String, ProcessingRunner>();

    public ProcessingManager(IMonetizeServiceInternal iService) {
        this.serviceInternal = iService;
    }

    public ExecutorService getExecutorService() {
        return mExecutorService;
    }

    public synchronized ProcessingRunner findRunnerById(String runnerId) {
        return mIdToRunner.get(runnerId);
    }

    public synchronized void removeRunnerById(String runnerId) {
        mIdToRunner.remove(runnerId);
    }

    /**
     * Registering under an id already in use replaces the earlier runner.
     */
    public synchronized ProcessingRunner createRunner(HandlerTree graph, String id, Bundle initialArgs) {
        ProcessingRunner runner = new ProcessingRunner(
                serviceInternal,
                graph,
                id,
                initialArgs
        );
        mIdToRunner.put(id, runner);
        return runner;
    }

    /**
     * Each runner gets its own SystemEvent built from the same extras; runners whose handler is
     * not waiting drop it.
     */
    public synchronized void sendEventToAllRunners(SystemEventType eventType, Intent intent) {
        synchronized (mIdToRunner) {
            logger.log("send event " + eventType + " to all runners with " + intent.toString());
            for (Map.Entry<String, ProcessingRunner> entry : mIdToRunner.entrySet()) {
                ProcessingRunner runner = entry.getValue();
                runner.sendEventToHandler(new SystemEvent(eventType, intent.getExtras()));
            }
        }
    }

    /**
     * Only the first runner whose current handler has the given type gets the event, in map
     * iteration order.
     */
    public synchronized void sendEventToRunner(SystemEventType eventType, HandlerType handlerType, Intent intent) {
        synchronized (mIdToRunner) {
            logger.log("send event " + eventType + " equals " + handlerType + " to runner with " + intent.toString());
            for (Map.Entry<String, ProcessingRunner> entry : mIdToRunner.entrySet()) {
                ProcessingRunner pr = entry.getValue();

                if (pr.getProcessingNodeTree().getHandlerType().equals(handlerType)) {
                    pr.sendEventToHandler(new SystemEvent(eventType, intent.getExtras()));
                    break;
                }
            }
        }
    }

    /**
     * A missing or unknown transaction id is silently ignored.
     */
    public synchronized void sendEventToRunner(SystemEventType eventType, Intent intent) {
        String runnerId = intent.getStringExtra(TRANSACTION_ID);
        ProcessingRunner runner = findRunnerById(runnerId);
        if (runner != null) {
            logger.log("send event " + eventType + " to runner with " + intent.toString());
            runner.sendEventToHandler(new SystemEvent(eventType, intent.getExtras()));
        }
    }

    /**
     * The SMS event is sent at most once, and only while some runner is at an SMS_AOC handler; the
     * runner itself is not notified.
     */
    public synchronized void sendSmsEvent(Intent intent, Context context) {
        synchronized (mIdToRunner) {
            logger.log("send sms event to runner with " + intent.toString());
            for (Map.Entry<String, ProcessingRunner> entry : mIdToRunner.entrySet()) {
                ProcessingRunner pr = entry.getValue();

                if (pr.getProcessingNodeTree().getHandlerType().equals(HandlerType.SMS_AOC)) {
                    String from = intent.getStringExtra("com.belvaren.monetize.SMS_RECEIVED_FROM");
                    String message = intent.getStringExtra("com.belvaren.monetize.SMS_RECEIVED_MESSAGE");
                    new SmsEvent(context,
                            from,
                            message).start();
                    break;
                }
            }
        }
    }

    /**
     * valueOf throws if the extra is missing or not a SystemEventType name.
     */
    public synchronized void sendReceivedDialogConfirmMessage(Intent intent) {
        SystemEventType userAnswer = SystemEventType.valueOf(intent.getStringExtra("com.belvaren.monetize.MonetizePayActivity.EXTRA_CONFIRM_DIALOG_USER"));
        sendEventToAllRunners(userAnswer, intent);
    }

    /**
     * Like sendReceivedDialogConfirmMessage, but delivered only to the first runner at an SMS_AOC
     * handler.
     */
    public synchronized void sendReceivedAOCMessage(Intent intent) {
        SystemEventType userAnswer = SystemEventType.valueOf(intent.getStringExtra("com.belvaren.monetize.MonetizePayActivity.EXTRA_AOC_USER"));
        logger.log("send received aoc message " + intent.toString());
        synchronized (mIdToRunner) {
            for (Map.Entry<String, ProcessingRunner> entry : mIdToRunner.entrySet()) {
                ProcessingRunner pr = entry.getValue();

                if (pr.getProcessingNodeTree().getHandlerType().equals(HandlerType.SMS_AOC)) {
                    pr.sendEventToHandler(new SystemEvent(userAnswer, intent.getExtras()));
                    break;
                }
            }
        }
    }
}
