package com.belvaren.monetize.core;

import android.os.Bundle;

import com.belvaren.monetize.util.Logging;
import com.belvaren.monetize.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives one transaction through a HandlerTree: runs the current node's handler on the service
 * pool and, on completion, moves to the branch the handler selects.
 */
public class ProcessingRunner implements Runnable {
    private Logging logging = new Logging(this.getClass().getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    public interface OnRunnerFinishedListener {
        void onRunnerFinished(String runnerId);
    }

    private OnRunnerFinishedListener onRunnerFinishedListener;
    private final IMonetizeServiceInternal service;
    /**
     * Seeded from the initial Bundle and shared by all handlers of this runner for passing values
     * between steps.
     */
    private final Map<String, Object> runtimeStorage = new HashMap<String, Object>();

    private HandlerTree processingNodeTree;

    public final String id;

    public ProcessingRunner(IMonetizeServiceInternal iService, HandlerTree graph, String id, Bundle initialArgs) {
        service = iService;
        setProcessingNodeTree(graph);
        this.id = id;
        if (Utils.notNull(initialArgs)) {
            for (String key : initialArgs.keySet()) {
                runtimeStorage.put(key, initialArgs.get(key));
            }
        }
    }

    public Map<String, Object> getRuntimeStorage() {
        return runtimeStorage;
    }

    public HandlerTree getProcessingNodeTree() {
        return processingNodeTree;
    }

    public void setProcessingNodeTree(HandlerTree node) {
        this.processingNodeTree = node;
    }

    public IMonetizeServiceInternal getService() {
        return service;
    }

    /**
     * Events reach the handler only while it is WAITING_FOR_EVENT; in any other state they are
     * lost, not queued.
     */
    public void sendEventToHandler(SystemEvent event) {
        Handler handler = getProcessingNodeTree().getHandler();
        if (HandlerState.WAITING_FOR_EVENT == handler.getState()) {
            handler.onSystemEvent(event);
        }
    }

    /**
     * INIT_STARTED and INIT_DONE only notify the service and do not advance the tree; any other
     * state besides JOB_FINISHED fails the require check.
     */
    public void onReceiveEventFromHandler(HandlerEvent event) {
        if (event.state == HandlerState.JOB_FINISHED) {
            logging.log("Handler finished:" + getProcessingNodeTree().getHandler().getClass().getSimpleName());

            HandlerTree nextTree = null;
            if (getProcessingNodeTree().isLeafNode()) {
                logging.log("isLeafNode = true");
            } else {
                // A non-leaf node whose handler returns no branch is an error, so the listener
                // fires only after a leaf node.
                nextTree = getProcessingNodeTree().getHandler().getNextBranch(getProcessingNodeTree().getBranches());

                Utils.require(
                        nextTree != null,
                        String.format(
                                "you didn't specify next branch into: %s",
                                getProcessingNodeTree().getHandler().getHandlerType().toString()
                        )
                );
            }
            if (nextTree != null) {
                setProcessingNodeTree(nextTree);
                initHandlerAndRun(getProcessingNodeTree().getHandler());
            } else if (onRunnerFinishedListener != null) {
                onRunnerFinishedListener.onRunnerFinished(this.id);
            }
        } else if (event.state == HandlerState.INIT_STARTED) {
            getService().onLibraryInitStarted();
        } else if (event.state == HandlerState.INIT_DONE) {
            getService().onLibraryInitialised();
        } else {
            Utils.require(false, "such HandlerEvent.type not supported: " + event.state.toString());
        }
    }

    @Override
    public void run() {
        initHandlerAndRun(getProcessingNodeTree().getHandler());
    }

    public void switchProcessingNodeTree(HandlerTree nextTree) {
        setProcessingNodeTree(nextTree);
        initHandlerAndRun(getProcessingNodeTree().getHandler());
    }

    /**
     * The runner and JOB_STARTED state must be set before the handler is queued, so it can report
     * back and not accept events early.
     */
    private void initHandler(Handler handler) {
        handler.setRunner(this);
        handler.setState(HandlerState.JOB_STARTED);
    }

    private void initHandlerAndRun(Handler handler) {
        logging.log("Handler run:" + getProcessingNodeTree().getHandler().getClass().getSimpleName());
        initHandler(handler);
        getService().getExecutorService().execute(getProcessingNodeTree().getHandler());
    }

    public void setOnRunnerFinishedListener(OnRunnerFinishedListener onRunnerFinishedListener) {
        this.onRunnerFinishedListener = onRunnerFinishedListener;
    }
}
