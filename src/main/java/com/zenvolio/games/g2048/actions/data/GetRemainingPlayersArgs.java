package com.zenvolio.games.g2048.actions.data;

import android.content.Intent;

public class GetRemainingPlayersArgs extends BaseArgs {
    private String position;
    private String limit;

    public GetRemainingPlayersArgs(String position, String limit) {
        this.position = position;
        this.limit = limit;
    }

    @Override
    public Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtra("limit", limit);
        // The position is stored under the extra name "offset", and fromIntent reads it back under
        // that same name.
        intent.putExtra("offset", position);
        return intent;
    }

    @Override
    public void fromIntent(Intent intent) {
        limit = intent.getStringExtra("limit");
        position = intent.getStringExtra("offset");
    }
}
