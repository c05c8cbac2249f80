package com.zenvolio.games.g2048.actions;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.actions.core.ActionTask;
import com.zenvolio.games.g2048.actions.core.ActionType;
import com.zenvolio.games.g2048.actions.core.RuntimeStorage;
import com.zenvolio.games.g2048.actions.data.BaseArgs;
import com.zenvolio.games.g2048.actions.data.GetFullTopArgs;
import com.zenvolio.games.g2048.actions.data.GetUserByMsisdnArgs;
import com.zenvolio.games.g2048.scoring.HSIncomingSMS;

/**
 * First step of the rating chain: the saved scoring SMS tells who the player is. Without one the
 * full top is shown.
 */
public class RestoreSmsAction extends ActionTask {

	public RestoreSmsAction(MainActivity context, RuntimeStorage runtimeStorage, BaseArgs args) {
		super(context, runtimeStorage, args);
	}

	@Override
	public void start() {
		// The saved SMS must give a non-null MSISDN; an empty one means no player is known yet.
		String msisdn = HSIncomingSMS.load(getActivity()).getMsisdn();
		if (msisdn.length() != 0) {
			startAction(ActionType.GET_RATING_BY_MSISDN, new GetUserByMsisdnArgs(msisdn));
		} else {
			// The full list is capped at the same size the position check uses.
			startAction(ActionType.GET_FULL_TOP, new GetFullTopArgs(CheckPlayerPositionAction.MAX_TOP_PLAYERS));
		}
	}
}
