package com.belvaren.monetize.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's SQLite store: one JSON row per stored class (Settings, AppRegistration,
 * Transactions), keyed by the class name.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "com.belvaren.monetize.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "json_objects";
    private static final String COL_CLASS = "class_name";
    private static final String COL_JSON = "json";

    private static DbHelper sInstance;
    private final Context appContext;

    private DbHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * One helper per application context.
     */
    public static synchronized DbHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compared by identity: another application context gets a fresh helper instead of one
        // bound to the old context.
        if (sInstance == null || sInstance.appContext != app) {
            sInstance = new DbHelper(app);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // class_name is the primary key, so each class has at most one row.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COL_CLASS + " TEXT PRIMARY KEY, " + COL_JSON + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns null when nothing is stored for the class.
     */
    public synchronized String readJsonString(Class<?> clazz) {
        Cursor c = getReadableDatabase().query(TABLE, new String[]{COL_JSON}, COL_CLASS + "=?",
                new String[]{clazz.getName()}, null, null, null);
        try {
            // Only the first row is read; the primary key allows no second one.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Always 0 or 1, because class_name is the primary key.
     */
    public synchronized long getJsonObjectCount(Class<?> clazz) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, COL_CLASS + "=?",
                new String[]{clazz.getName()});
    }

    public synchronized void writeJsonString(Class<?> clazz, String json) {
        ContentValues values = new ContentValues();
        values.put(COL_CLASS, clazz.getName());
        values.put(COL_JSON, json);
        // CONFLICT_REPLACE deletes an existing row for the class and inserts the new one, so a
        // write is create-or-replace.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteJsonString(Class<?> clazz) {
        getWritableDatabase().delete(TABLE, COL_CLASS + "=?", new String[]{clazz.getName()});
    }
}
