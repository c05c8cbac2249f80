package com.zenvolio.games.g2048;

import android.app.Activity;
import android.os.Bundle;

/**
 * The championship's rules, opened from the rating's footer.
 */
public class InfoActivity extends Activity {

    /**
     * Shows only the static rules layout and keeps no state of its own.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }
}
