/*
 * Sends the same rating query as its parent and unwraps the reply the same way, but parses each
 * entry into a UserData instead of a RatingData.
 */
package com.zenvolio.games.g2048.net.requests;

import android.content.Context;
import android.content.Intent;

import com.zenvolio.games.g2048.net.data.UserData;
import com.zenvolio.games.g2048.net.data.core.ResponseData;

public class GetUserRequest extends GetRatingRequest  {
    public GetUserRequest(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected ResponseData createResponseData() {
        return new UserData();
    }
}
