/*
 * Extends the base open helper so the profile table is created next to the audio table and
 * migrated from older schema versions.
 */
package com.mivavan.soundrecorder.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mivavan.soundrecorder.util.AdUtil;

public class PhoneSqlOpenHelper extends SQLOpenHelper {
    public PhoneSqlOpenHelper(Context context) {
        super(context);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        super.onCreate(database);
        database.execSQL(ProfileContract.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        super.onUpgrade(database, oldVersion, newVersion);
        // Only databases older than version 4 get the profile column additions and data backfill.
        if (oldVersion < 4) {
            new ProfileContract(database).onUpgrade(oldVersion, newVersion);
        }
        // This runs after the base upgrade. With the version set to 8, an upgrade from version 5
        // sets the early-user flag, but one from version 7 does not.
        if (oldVersion <= 6) {
            AdUtil.setEarlyUser(mContext, true);
        }
    }
}
