/*
 * Keeps one process-wide helper. A subclass opens a writable database through the given
 * SQLiteOpenHelper and builds contracts on it, init stores that helper, and get returns it
 * afterwards.
 */
package com.mivavan.soundrecorder.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DbHelper {
    protected static DbHelper instance;
    public AudioContract audioContract;
    protected SQLiteDatabase mDatabase;

    protected DbHelper(Context context, SQLiteOpenHelper openHelper) {
        // Opening the database runs the open helper's onCreate or onUpgrade when needed, before
        // any contract uses it.
        mDatabase = openHelper.getWritableDatabase();
        audioContract = new AudioContract(mDatabase);
    }

    public static void init(DbHelper dbHelper) {
        instance = dbHelper;
    }

    /**
     * Throws until init has stored a helper.
     */
    public static DbHelper get() {
        DbHelper dbHelper = instance;
        if (dbHelper != null) {
            return dbHelper;
        }
        throw new UnsupportedOperationException("You must call init first");
    }
}
