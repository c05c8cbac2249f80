/*
 * Loads the head of the top list with a fixed count of "3". The result goes under the short-top
 * key, and the remaining-players request follows.
 */
package com.zenvolio.games.g2048.actions;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.actions.core.ActionType;
import com.zenvolio.games.g2048.actions.core.RuntimeStorage;
import com.zenvolio.games.g2048.actions.data.BaseArgs;
import com.zenvolio.games.g2048.actions.data.GetShortTopArgs;
import com.zenvolio.games.g2048.net.core.ResponseEvent;

public class GetShortTopAction extends BaseActionTask {

	private static final String MAX_SHORT_TOP_LIST = "3";

	public GetShortTopAction(MainActivity context, RuntimeStorage runtimeStorage, BaseArgs args) {
		super(context, runtimeStorage, args);
	}

	@Override
	public BaseArgs getArgs() {
		// Any args given to the constructor are replaced, so every run asks for the same count.
		return new GetShortTopArgs(MAX_SHORT_TOP_LIST);
	}

	@Override
	protected void onCompleted(ResponseEvent r) {
		RuntimeStorage runtimeStorage = getRuntimeStorage();
		runtimeStorage.put(RuntimeStorage.KEY_SHORT_TOP_LIST, r.getResponse());
		startAction(ActionType.GET_REMAINING_PLAYERS);
	}
}
