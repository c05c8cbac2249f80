package com.zenvolio.games.g2048.actions.data;

import android.content.Intent;

/**
 * The msisdn round-trips through the "msisdn" extra. A missing extra gives null.
 */
public class GetUserByMsisdnArgs extends BaseArgs {
    private String msisdn;

    public GetUserByMsisdnArgs(String msisdn) {
        this.msisdn = msisdn;
    }

    @Override
    public Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtra("msisdn", msisdn);
        return intent;
    }

    @Override
    public void fromIntent(Intent intent) {
        msisdn = intent.getStringExtra("msisdn");
    }
}
