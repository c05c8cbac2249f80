package com.zenvolio.games.g2048.actions.data;

import android.content.Intent;

public class GetFullTopArgs extends BaseArgs {
    private String limit;

    public GetFullTopArgs(String limit) {
        this.limit = limit;
    }

    @Override
    public Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtra("limit", limit);
        return intent;
    }

    /**
     * Left empty, so the limit is never restored from an Intent.
     */
    @Override
    public void fromIntent(Intent intent) {

    }
}
