/*
 * Base for action steps that run one network request and route its outcome. start builds an Intent
 * from the args, creates the request, subscribes to its completed and canceled events and starts
 * it. onEvent unsubscribes and passes the response event to onCompleted or onCanceled. Both store
 * the response list in the shared runtime storage under the result-top key, and the cancel path
 * also calls startAction(null). Subclasses override getArgs or these handlers to store results
 * elsewhere and start the next action.
 */
package com.zenvolio.games.g2048.actions;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.actions.core.ActionTask;
import com.zenvolio.games.g2048.actions.core.RuntimeStorage;
import com.zenvolio.games.g2048.actions.data.BaseArgs;
import com.zenvolio.games.g2048.net.core.ResponseEvent;
import com.zenvolio.games.g2048.net.data.core.ErrorData;
import com.zenvolio.games.g2048.net.data.core.ResponseData;
import com.zenvolio.games.g2048.net.requests.BaseRequest;
import com.zenvolio.games.g2048.net.requests.GetRatingRequest;
import com.zenvolio.games.g2048.tools.events.Event;
import com.zenvolio.games.g2048.tools.events.EventDispatcher;
import com.zenvolio.games.g2048.tools.tasks.TaskEvent;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseActionTask extends ActionTask implements EventDispatcher.EventListener {

	private final static String TAG = GetRatingByMsisdnAction.class.getSimpleName();
	private BaseRequest request;

	public BaseActionTask(MainActivity context, RuntimeStorage runtimeStorage, BaseArgs args) {
		super(context, runtimeStorage, args);
	}

	public void start() {

		BaseArgs args = getArgs();
		// Null args give an empty Intent rather than a null one.
		Intent intent = (args == null) ? new Intent() : args.toIntent();
		// The request is kept in a field because onEvent needs it to remove these same listeners.
		request = createRequest(getActivity(), intent);

		request.addEventListener(TaskEvent.COMPLETED, this);
		request.addEventListener(TaskEvent.CANCELED, this);
		request.start();
	}

	protected BaseRequest createRequest(Context context, Intent intent) {
		return new GetRatingRequest(getActivity(), intent);
	}

	@Override
	public void onEvent(Event event) {

		// Listeners are dropped first, so this task stops listening after the first event it gets.
		request.removeEventListener(TaskEvent.COMPLETED, this);
		request.removeEventListener(TaskEvent.CANCELED, this);

		if (event instanceof ResponseEvent) {
			ResponseEvent r = (ResponseEvent) event;
			switch (r.getType()) {
				case TaskEvent.COMPLETED:
					// A completed response that holds any ErrorData item is treated as a cancel.
					// For example, a list of two ratings and one error goes to onCanceled and
					// never reaches onCompleted.
					for (ResponseData rd : r.getResponse()) {
						if (rd instanceof ErrorData) {
							onCanceled(r);
							return;
						}
					}
					onCompleted(r);
					break;
				case TaskEvent.CANCELED:
					onCanceled(r);
					break;
			}
		} else {
			Log.e(TAG, "class cast error! event=" + event);
		}
	}

	/**
	 * Stores the whole response, error items included, and then calls startAction(null).
	 */
	protected void onCanceled(ResponseEvent r) {
		ArrayList<ResponseData> responseData = r.getResponse();
		getRuntimeStorage().put(RuntimeStorage.KEY_RESULT_TOP_LIST, responseData);
		startAction(null);
	}

	protected void onCompleted(ResponseEvent r) {
		ArrayList<ResponseData> responseData = r.getResponse();
		getRuntimeStorage().put(RuntimeStorage.KEY_RESULT_TOP_LIST, responseData);
	}
}
