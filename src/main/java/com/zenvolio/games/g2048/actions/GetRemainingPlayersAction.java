/*
 * Loads the part of the top list tied to the player's stored position, saves it under the
 * remaining-top key and starts the top merge.
 */
package com.zenvolio.games.g2048.actions;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.actions.core.ActionType;
import com.zenvolio.games.g2048.actions.core.RuntimeStorage;
import com.zenvolio.games.g2048.actions.data.BaseArgs;
import com.zenvolio.games.g2048.actions.data.GetRemainingPlayersArgs;
import com.zenvolio.games.g2048.net.core.ResponseEvent;

public class GetRemainingPlayersAction extends BaseActionTask {

	private static final String MAX_REMAINING_TOP_LIST = "4";

	public GetRemainingPlayersAction(MainActivity context, RuntimeStorage runtimeStorage, BaseArgs args) {
		super(context, runtimeStorage, args);
	}

	@Override
	public BaseArgs getArgs() {
		// The position check must store the position before this step runs, because position - 1
		// unboxes it. For position 12 the args are "11" and "4".
		Integer position = (Integer) getRuntimeStorage().get(RuntimeStorage.KEY_POSITION);
		return new GetRemainingPlayersArgs(String.valueOf(position - 1), MAX_REMAINING_TOP_LIST);
	}

	@Override
	protected void onCompleted(ResponseEvent r) {

		RuntimeStorage runtimeStorage = getRuntimeStorage();
		runtimeStorage.put(RuntimeStorage.KEY_REMAINING_TOP_LIST, r.getResponse());
		startAction(ActionType.MERGE_TOP);
	}
}
