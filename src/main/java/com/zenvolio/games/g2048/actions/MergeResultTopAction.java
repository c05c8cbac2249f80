/*
 * Last step of the chain: it marks the current player inside the result top list. It takes the
 * last item of the user-data list as the player and copies that player's msisdn onto the first
 * matching entry of the result list. It then calls startAction(null). With no user data, the list
 * is left unchanged.
 */
package com.zenvolio.games.g2048.actions;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.actions.core.ActionTask;
import com.zenvolio.games.g2048.actions.core.RuntimeStorage;
import com.zenvolio.games.g2048.actions.data.BaseArgs;
import com.zenvolio.games.g2048.net.data.RatingData;
import com.zenvolio.games.g2048.net.data.core.ResponseData;

import java.util.ArrayList;

public class MergeResultTopAction extends ActionTask {

	private final static String TAG = MergeResultTopAction.class.getSimpleName();

	public MergeResultTopAction(MainActivity context, RuntimeStorage runtimeStorage, BaseArgs args) {
		super(context, runtimeStorage, args);
	}

	@Override
	public void start() {
		ArrayList<ResponseData> responseData = (ArrayList<ResponseData>) getRuntimeStorage().get(RuntimeStorage.KEY_RESULT_TOP_LIST);
		RatingData currentUser = getCurrentUser();

		if (currentUser != null) {
			// Only the first matching entry gets the msisdn; later matches stay as they are.
			for (ResponseData rd : responseData) {
				RatingData current = (RatingData) rd;
				if (current.matches(currentUser)) {
					current.setMsisdn(currentUser.getMsisdn());
					break;
				}
			}
		}
		startAction(null);
	}

	/**
	 * Returns the last item of the user-data list, or null when that list is absent or empty.
	 */
	private RatingData getCurrentUser() {
		ArrayList<ResponseData> responseData = (ArrayList<ResponseData>) getRuntimeStorage().get(RuntimeStorage.KEY_USER_DATA);
		RatingData rd = null;
		if (responseData != null) {
			for (ResponseData r : responseData) {
				rd = (RatingData) r;
			}
		}
		return rd;
	}
}
