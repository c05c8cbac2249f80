package com.belvaren.monetize.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor that hands every throwable escaping a task to its handler.
 */
public class ThrowableExecutorService extends ThreadPoolExecutor {

    public interface ThrowableExecutionHandler {
        void throwableExecutionHandler(Runnable r, Throwable thrownException);
    }

    private final ThrowableExecutionHandler handler;

    public ThrowableExecutorService(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                    BlockingQueue<Runnable> workQueue, ThrowableExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.handler = handler;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // afterExecute gets t only for tasks passed to execute(). A task given to submit() keeps
        // its throwable inside its Future, so t is null here and the handler is not called. The
        // handler runs on the worker thread.
        if (t != null) {
            handler.throwableExecutionHandler(r, t);
        }
    }
}
