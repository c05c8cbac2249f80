/*
 * Counts elapsed time on a Handler's thread and reports it to listeners at a fixed interval until
 * a timeout. run posts the callback after intervalMillis; each tick adds the wall-clock time since
 * the previous tick to diffMillis, notifies every listener with that total, and reposts itself
 * until the total reaches timeoutMillis. At that point it sends a final notice with isComplete
 * true and stops posting. stop removes the pending tick, and reset zeroes the total.
 */
package com.belvaren.monetize.util;

import android.os.Handler;

import java.util.ArrayList;

public class Timer extends Loggable {

    private Handler handler;
    private long timeoutMillis;
    private long intervalMillis;
    private boolean isRunning;
    private ArrayList<TimerListener> listeners;
    private long lastCheckTime;
    /**
     * The total survives stop and run; only reset zeroes it, so a timer that is run again resumes
     * from its previous total.
     */
    private long diffMillis;

    /**
     * Interval and timeout stay 0 until set, so a run without the setters ticks at once and
     * completes on the first tick.
     */
    public Timer(Handler handler) {
        this.handler = handler;

        if (this.handler == null) throw new NullPointerException("You can't set handler!");
        listeners = new ArrayList<>();
    }

    public Timer(Handler handler, long interval, long timeout) {
        this.handler = handler;

        if (this.handler == null) throw new NullPointerException("You can't set handler!");
        intervalMillis = interval;
        timeoutMillis = timeout;
        listeners = new ArrayList<>();
    }

    private Runnable runnableCallback = new Runnable() {
        @Override
        public void run() {
            if (isRunning) {
                long curTime = System.currentTimeMillis();
                // Example with interval 1000 and timeout 3000: ticks near 1000 and 2000 report
                // false, and the tick near 3000 reports about 3000 with true and posts nothing
                // further.
                diffMillis = diffMillis + (curTime - lastCheckTime);
                lastCheckTime = curTime;
                // A timeout of -1 means the timer ticks until stopped
                if (timeoutMillis==-1){
                    notifyAllSubscribers(diffMillis, false);
                    handler.postDelayed(runnableCallback, intervalMillis);
                }else if (diffMillis >= timeoutMillis) {
                    notifyAllSubscribers(diffMillis, true);
                    // isRunning stays true after completion, so calling run again needs reset
                    // first, or the next tick completes again at once.
                    handler.removeCallbacks(runnableCallback);
                } else {
                    notifyAllSubscribers(diffMillis, false);
                    handler.postDelayed(runnableCallback, intervalMillis);
                }
            } else {
                stop();
            }
        }
    };

    /**
     * Call only while stopped: each call posts another callback, and two posted chains would each
     * add time and notify listeners.
     */
    public synchronized void run() {
        isRunning = true;

        lastCheckTime = System.currentTimeMillis();

        handler.postDelayed(runnableCallback, intervalMillis);
        logging.log("run timer");
    }

    public synchronized void stop() {
        if (isRunning) {
            logging.log("stop timer");
            handler.removeCallbacks(runnableCallback);
            isRunning = false;
        }
    }

    public synchronized void reset() {
        diffMillis = 0;

        // A running timer counts on from now.
        lastCheckTime = System.currentTimeMillis();
    }

    public synchronized void addTimerListener(TimerListener timerListener) {
        listeners.add(timerListener);
    }

    public synchronized void removeTimerListener(TimerListener timerListener) {
        listeners.remove(timerListener);
    }

    public synchronized void removeAllListeners() {
        listeners.clear();
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    private void notifyAllSubscribers(long timeMillis, boolean isComplete) {
        // Listeners are called on the handler thread without the timer's lock, from a copy, so one
        // may remove itself inside onTimer.
        for (TimerListener listener : new ArrayList<>(listeners)) {
            listener.onTimer(timeMillis, isComplete);
        }
    }

    public interface TimerListener {
        void onTimer(long timeMillis, boolean isComplete);
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
