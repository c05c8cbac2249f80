/*
 * Loads the full top list through the shared request flow. Once the list is stored under the
 * result-top key, the merge-result step runs to mark the current player.
 */
package com.zenvolio.games.g2048.actions;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.actions.core.ActionType;
import com.zenvolio.games.g2048.actions.core.RuntimeStorage;
import com.zenvolio.games.g2048.actions.data.BaseArgs;
import com.zenvolio.games.g2048.net.core.ResponseEvent;

public class GetFullTopAction extends BaseActionTask {

	public GetFullTopAction(MainActivity context, RuntimeStorage runtimeStorage, BaseArgs args) {
		super(context, runtimeStorage, args);
	}

	@Override
	protected void onCompleted(ResponseEvent r) {
		// The super call stores the list before the merge step reads it.
		super.onCompleted(r);
		startAction(ActionType.MERGE_RESULT_TOP);
	}
}
