package com.belvaren.monetize.db;

import android.content.Context;

import com.belvaren.monetize.parsing.AsJsonable;
import com.belvaren.monetize.util.Logging;

/**
 * An object stored as one JSON row of its class in {@link DbHelper}. Each write tells the class
 * its cached instance is dirty.
 */
public abstract class CRUDable extends AsJsonable {

    protected Logging logging = new Logging(getClass().getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    /**
     * Create and rewrite do the same thing, because a write replaces the one row of the class.
     * onInstanceDirty runs after the write, so a reload sees the new row. A subclass is stored
     * under its own class name.
     */
    public void createJsonObject(Context context) {
        DbHelper.getInstance(context).writeJsonString(getClass(), asJson());
        onInstanceDirty();
    }

    public void rewriteJsonObject(Context context) {
        DbHelper.getInstance(context).writeJsonString(getClass(), asJson());
        onInstanceDirty();
    }

    public void deleteJsonObject(Context context) {
        DbHelper.getInstance(context).deleteJsonString(getClass());
        onInstanceDirty();
    }

    public abstract void onInstanceDirty();
}
