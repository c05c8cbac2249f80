/*
 * Chooses which top list to load, based on the player's rating stored by the previous step. It
 * reads the user-data list, takes its last item as the player's rating and parses that item's
 * position. A position at or below the limit leads to the full top of that many players, and so
 * does a missing rating. A higher position is saved in storage and leads to the short top.
 */
package com.zenvolio.games.g2048.actions;

import android.util.Log;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.actions.core.ActionTask;
import com.zenvolio.games.g2048.actions.core.ActionType;
import com.zenvolio.games.g2048.actions.core.RuntimeStorage;
import com.zenvolio.games.g2048.actions.data.BaseArgs;
import com.zenvolio.games.g2048.actions.data.GetFullTopArgs;
import com.zenvolio.games.g2048.net.data.RatingData;
import com.zenvolio.games.g2048.net.data.core.ResponseData;

import java.util.ArrayList;

public class CheckPlayerPositionAction extends ActionTask {

	private final static String TAG = CheckPlayerPositionAction.class.getSimpleName();
	public static final String MAX_TOP_PLAYERS = "7";

	public CheckPlayerPositionAction(MainActivity context, RuntimeStorage runtimeStorage, BaseArgs args) {
		super(context, runtimeStorage, args);
	}

	@Override
	public void start() {

		ArrayList<ResponseData> responseData = (ArrayList<ResponseData>) getRuntimeStorage().get(RuntimeStorage.KEY_USER_DATA);
		RatingData rd = null;
		// The loop leaves rd at the last element, and an empty list leaves it null. Every item is
		// cast to RatingData.
		for (ResponseData r : responseData) {
			rd = (RatingData) r;
		}
		int position = 0;
		if (rd != null) {
			int maxPosition = 0;
			// If the position fails to parse, both values stay 0, so the test 0 <= 0 picks the
			// full top.
			try {
				position = Integer.parseInt(rd.getPosition());
				maxPosition = Integer.parseInt(MAX_TOP_PLAYERS);
			} catch (Exception e) {
			}
			Log.d(TAG, "position=" + position);

			// With the limit at 7, position 5 loads the full top, while position 12 is stored and
			// loads the short top.
			if (position <= maxPosition) {
				startAction(ActionType.GET_FULL_TOP, new GetFullTopArgs(MAX_TOP_PLAYERS));
			} else {
				getRuntimeStorage().put(RuntimeStorage.KEY_POSITION, position);
				startAction(ActionType.GET_SHORT_TOP);
			}
		} else {
			// No rating for the player: the full top is shown, as for a top position.
			startAction(ActionType.GET_FULL_TOP, new GetFullTopArgs(MAX_TOP_PLAYERS));
		}
	}
}
