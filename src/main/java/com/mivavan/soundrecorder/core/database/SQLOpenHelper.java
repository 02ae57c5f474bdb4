/*
 * Opens Recorder.db at schema version 8 and creates the audio table on first use. The context is
 * kept for subclasses.
 */
package com.mivavan.soundrecorder.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLOpenHelper extends SQLiteOpenHelper {
    protected Context mContext;

    public SQLOpenHelper(Context context) {
        // Raising this version makes SQLiteOpenHelper call onUpgrade with the stored and new
        // versions on the next open.
        super(context, "Recorder.db", null, 8);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(AudioContract.SQL_CREATE_TABLE);
    }

    /**
     * Nothing to migrate for the audio table. PhoneSqlOpenHelper calls this before running its own
     * steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
