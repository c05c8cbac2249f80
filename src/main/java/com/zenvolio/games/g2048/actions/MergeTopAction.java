/*
 * Joins the short top and the remaining players into one result list for the final merge. It
 * appends to the stored short-top list in place and stores that same list under the result key.
 */
package com.zenvolio.games.g2048.actions;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.actions.core.ActionTask;
import com.zenvolio.games.g2048.actions.core.ActionType;
import com.zenvolio.games.g2048.actions.core.RuntimeStorage;
import com.zenvolio.games.g2048.actions.data.BaseArgs;
import com.zenvolio.games.g2048.net.data.RatingData;
import com.zenvolio.games.g2048.net.data.core.ResponseData;

import java.util.ArrayList;

public class MergeTopAction extends ActionTask {

	public MergeTopAction(MainActivity context, RuntimeStorage runtimeStorage, BaseArgs args) {
		super(context, runtimeStorage, args);
	}

	@Override
	public void start() {

		RuntimeStorage runtimeStorage = getRuntimeStorage();
		ArrayList<ResponseData> shortTopList = (ArrayList<ResponseData>) runtimeStorage.get(RuntimeStorage.KEY_SHORT_TOP_LIST);
		ArrayList<ResponseData> remainingTopList = (ArrayList<ResponseData>) runtimeStorage.get(RuntimeStorage.KEY_REMAINING_TOP_LIST);
		//добавляем space delimiter между двумя листами
		shortTopList.add(new RatingData());
		// For example, three short-top entries and four remaining entries give eight items: the
		// three, one empty RatingData, then the four.
		shortTopList.addAll(remainingTopList);
		// The same list object now sits under both the short-top key and the result key.
		runtimeStorage.put(RuntimeStorage.KEY_RESULT_TOP_LIST, shortTopList);
		startAction(ActionType.MERGE_RESULT_TOP);
	}
}
