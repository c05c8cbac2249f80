package com.zenvolio.games.g2048.actions.data;

import android.content.Intent;

public class GetShortTopArgs extends BaseArgs {
    private String limit;

    public GetShortTopArgs(String limit) {
        this.limit = limit;
    }

    @Override
    public Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtra("limit", limit);
        return intent;
    }

    @Override
    public void fromIntent(Intent intent) {
        // Gives null if the extra is missing.
        limit = intent.getStringExtra("limit");
    }
}
