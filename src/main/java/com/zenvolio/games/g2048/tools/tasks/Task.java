package com.zenvolio.games.g2048.tools.tasks;

import com.zenvolio.games.g2048.tools.events.EventDispatcher;

/**
 * A unit of work that reports its end through events such as TaskEvent.COMPLETED.
 */
public abstract class Task extends EventDispatcher {

    /**
     * Volatile so a flag set on one thread is seen by threads polling isRunning.
     */
    private volatile boolean running;

    public abstract void start();

    public abstract void stop();

    public boolean isRunning() {
        return running;
    }

    public void setIsRunning(boolean running) {
        this.running = running;
    }
}
