package com.zenvolio.games.g2048.actions.data;

import android.content.Intent;

/**
 * Args travel as Intent extras. Subclasses must use the same extra names in both directions.
 */
public abstract class BaseArgs {
    public abstract Intent toIntent();
    public abstract void fromIntent(Intent intent);
}
