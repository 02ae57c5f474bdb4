/*
 * Lazily creates one helper for the database file Recorder.db at schema version 1 and hands out
 * the two contracts, which share its single writable connection. Callers reach the contracts only
 * through the static getters, which build the helper on first use.
 */
package com.mivavan.soundrecorder.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    private static DbHelper instance;
    private AudioContract mAudioContract;
    private Context mContext;
    private SQLiteDatabase mDatabase;
    private ProfileContract mProfileContract;

    private DbHelper(Context context) {
        super(context, "Recorder.db", null, 1);
        this.mContext = context;

        // Opening the database here runs onCreate on first use, so both tables exist before the
        // contracts are built.
        mDatabase = getWritableDatabase();

        mProfileContract = new ProfileContract(mDatabase);
        mAudioContract = new AudioContract(mDatabase);
    }

    public static AudioContract getAudioContract(Context context) {
        return getInstance(context).mAudioContract;
    }

    private static DbHelper getInstance(Context context) {
        if (instance == null) {
            // The context from the first call is kept for the life of the process; contexts passed
            // later are ignored.
            instance = new DbHelper(context);
        }
        return instance;
    }

    public static ProfileContract getProfileContract(Context context) {
        return getInstance(context).mProfileContract;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ProfileContract.SQL_CREATE_TABLE);
        db.execSQL(AudioContract.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
