/*
 * First step of the chain: it fetches the player's own rating. On success the list goes under the
 * user-data key and the position check runs. On a cancel, or a response with error items, the
 * response is stored as the result top and the full top is loaded instead.
 */
package com.zenvolio.games.g2048.actions;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.actions.core.ActionType;
import com.zenvolio.games.g2048.actions.core.RuntimeStorage;
import com.zenvolio.games.g2048.actions.data.BaseArgs;
import com.zenvolio.games.g2048.actions.data.GetFullTopArgs;
import com.zenvolio.games.g2048.net.core.ResponseEvent;
import com.zenvolio.games.g2048.net.data.core.ResponseData;

import java.util.ArrayList;

public class GetRatingByMsisdnAction extends BaseActionTask {

	private final static String TAG = GetRatingByMsisdnAction.class.getSimpleName();

	public GetRatingByMsisdnAction(MainActivity context, RuntimeStorage runtimeStorage, BaseArgs args) {
		super(context, runtimeStorage, args);
	}

	@Override
	public void stop() {
	}

	@Override
	protected void onCanceled(ResponseEvent r) {
		ArrayList<ResponseData> responseData = r.getResponse();
		getRuntimeStorage().put(RuntimeStorage.KEY_RESULT_TOP_LIST, responseData);
		// Unlike the base class, the cancel path falls back to loading the full top instead of
		// calling startAction(null).
		startAction(ActionType.GET_FULL_TOP, new GetFullTopArgs(CheckPlayerPositionAction.MAX_TOP_PLAYERS));
	}

	@Override
	protected void onCompleted(ResponseEvent r) {
		ArrayList<ResponseData> responseData = r.getResponse();
		getRuntimeStorage().put(RuntimeStorage.KEY_USER_DATA, responseData);
		startAction(ActionType.CHECK_PLAYER_POSITION);
	}
}
