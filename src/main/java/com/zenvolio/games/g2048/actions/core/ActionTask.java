package com.zenvolio.games.g2048.actions.core;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.actions.data.BaseArgs;
import com.zenvolio.games.g2048.tools.events.Event;
import com.zenvolio.games.g2048.tools.tasks.Task;
import com.zenvolio.games.g2048.tools.tasks.TaskEvent;

/**
 * Base for one step of the ActionRunner chain. All steps of a run share one RuntimeStorage to hand
 * results to later steps.
 */
public abstract class ActionTask extends Task {
    private MainActivity activity;
    private BaseArgs args;
    private RuntimeStorage runtimeStorage;

    public ActionTask(MainActivity activity, RuntimeStorage runtimeStorage, BaseArgs args) {
        this.activity = activity;
        this.runtimeStorage = runtimeStorage;
        this.args = args;
    }

    @Override
    public void stop() {

    }

    public MainActivity getActivity() {
        return activity;
    }

    public RuntimeStorage getRuntimeStorage() {
        return runtimeStorage;
    }

    public BaseArgs getArgs() {
        return args;
    }

    /**
     * Passing null as the type ends the chain. This overload leaves the next step's args null.
     */
    protected void startAction(ActionType actionType) {
        dispatchEvent(new ActionEvent(TaskEvent.COMPLETED, actionType));
    }

    protected void startAction(ActionType actionType, BaseArgs args) {
        dispatchEvent(new ActionEvent(TaskEvent.COMPLETED, actionType, args));
    }

    public static class ActionEvent extends Event {
        private ActionType nextActionType;
        private BaseArgs args;

        public ActionEvent(String type, ActionType nextActionType, BaseArgs args) {
            super(type);
            this.nextActionType = nextActionType;
            this.args = args;
        }

        public ActionEvent(String type, ActionType nextActionType) {
            super(type);
            this.nextActionType = nextActionType;
        }

        public ActionType getNextActionType() {
            return nextActionType;
        }

        public BaseArgs getArgs() {
            return args;
        }
    }
}
