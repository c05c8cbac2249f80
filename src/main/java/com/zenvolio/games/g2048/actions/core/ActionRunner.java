package com.zenvolio.games.g2048.actions.core;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.actions.CheckPlayerPositionAction;
import com.zenvolio.games.g2048.actions.GetFullTopAction;
import com.zenvolio.games.g2048.actions.GetRatingByMsisdnAction;
import com.zenvolio.games.g2048.actions.GetRemainingPlayersAction;
import com.zenvolio.games.g2048.actions.GetShortTopAction;
import com.zenvolio.games.g2048.actions.MergeResultTopAction;
import com.zenvolio.games.g2048.actions.MergeTopAction;
import com.zenvolio.games.g2048.actions.RestoreSmsAction;
import com.zenvolio.games.g2048.actions.data.BaseArgs;
import com.zenvolio.games.g2048.net.data.core.ResponseData;
import com.zenvolio.games.g2048.tools.events.Event;
import com.zenvolio.games.g2048.tools.events.EventDispatcher;
import com.zenvolio.games.g2048.tools.tasks.TaskEvent;
import com.zenvolio.games.g2048.tools.tasks.TasksQueue;

import java.util.ArrayList;

/**
 * Runs a chain of actions one at a time: each finished task names the next action type, and a null
 * type ends the chain and delivers the result list on the handler's thread.
 */
public class ActionRunner implements EventDispatcher.EventListener, Handler.Callback {
    private static final String TAG = ActionRunner.class.getSimpleName();

    private MainActivity activity;
    private RuntimeStorage runtimeStorage;
    private final Handler handler;
    private TasksQueue queue;

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    public interface OnCompleteListener {
        void onComplete(ArrayList<ResponseData> list);
    }

    private OnCompleteListener onCompleteListener;

    public ActionRunner(MainActivity activity) {
        this.activity = activity;
        runtimeStorage = new RuntimeStorage();
        queue = new TasksQueue();
        handler = new Handler(this);
    }

    @Override
    public void onEvent(Event event) {
        // The listener is removed before the next action starts, and startAction adds it again.
        // This keeps exactly one registration per pending task, so one "completed" event cannot
        // start the next action twice.
        queue.removeEventListener(TaskEvent.COMPLETED, this);
        if (event instanceof ActionTask.ActionEvent) {
            ActionTask.ActionEvent actionEvent = ((ActionTask.ActionEvent)event);
            startAction(actionEvent.getNextActionType(), actionEvent.getArgs());
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The result may be null if no action stored KEY_RESULT_TOP_LIST, and the listener
        // receives it unchanged.
        ArrayList<ResponseData> responseDataList = (ArrayList<ResponseData>)msg.obj;
        if (onCompleteListener != null) {
            onCompleteListener.onComplete(responseDataList);
            // Storage is cleared only when a listener took the result. With no listener set,
            // values from this run stay for the next chain.
            runtimeStorage.clear();
        }
        return true;
    }

    /**
     * A null actionType marks the end of the chain. An action type with no case in createAction
     * stops the chain silently: no message is sent and the listener is never called.
     */
    public void startAction(ActionType actionType, BaseArgs args) {
        if (actionType == null) {
            Log.d(TAG, "job finished");
            // The result is sent through the handler instead of a direct call, so onComplete runs
            // on the looper thread the runner was created on.
            Message message = handler.obtainMessage();
            message.obj = runtimeStorage.get(RuntimeStorage.KEY_RESULT_TOP_LIST);
            message.sendToTarget();
        } else {
            ActionTask actionTask = createAction(actionType, args);
            if (actionTask != null) {
                Log.d(TAG, "next action=" + actionType);
                queue.addEventListener(TaskEvent.COMPLETED, this);
                queue.addTask(actionTask);
                queue.start();
            }
        }
    }

    private ActionTask createAction(ActionType actionType, BaseArgs args) {
        ActionTask actionTask = null;
        switch (actionType) {
            case RESTORE_SMS: {
                actionTask = new RestoreSmsAction(activity, runtimeStorage, args);
                break;
            }
            case CHECK_PLAYER_POSITION: {
                actionTask = new CheckPlayerPositionAction(activity, runtimeStorage, args);
                break;
            }
            case GET_FULL_TOP: {
                actionTask = new GetFullTopAction(activity, runtimeStorage, args);
                break;
            }
            case GET_REMAINING_PLAYERS: {
                actionTask = new GetRemainingPlayersAction(activity, runtimeStorage, args);
                break;
            }
            case GET_RATING_BY_MSISDN: {
                actionTask = new GetRatingByMsisdnAction(activity, runtimeStorage, args);
                break;
            }
            case GET_SHORT_TOP: {
                actionTask = new GetShortTopAction(activity, runtimeStorage, args);
                break;
            }
            case MERGE_TOP: {
                actionTask = new MergeTopAction(activity, runtimeStorage, args);
                break;
            }
            case MERGE_RESULT_TOP: {
                actionTask = new MergeResultTopAction(activity, runtimeStorage, args);
                break;
            }
        }
        return actionTask;
    }
}
