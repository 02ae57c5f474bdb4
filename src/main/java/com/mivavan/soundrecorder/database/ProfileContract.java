/*
 * Stores recording profiles in the ProfileContract table: sample rate, channel, output format,
 * noise suppression, echo removal, gain, silence and a selected flag. getValues turns a Profile
 * into column values for BaseContract's insert and update, and fromCursor rebuilds one from a row
 * read with the getColumns projection, so both must keep the column names and order of
 * SQL_CREATE_TABLE.
 */
package com.mivavan.soundrecorder.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivavan.soundrecorder.model.BaseModel;
import com.mivavan.soundrecorder.model.Profile;
import com.mivavan.soundrecorder.recorder.OutputFormat;

public class ProfileContract extends BaseContract {
    public static String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ProfileContract ("
            + buildEntryRow(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT", true)
            + buildEntryRow("_name", "TEXT", true)
            + buildEntryRow("_rate", "INTEGER", true)
            + buildEntryRow("_channel", "INTEGER", true)
            + buildEntryRow("_format", "TEXT", true)
            + buildEntryRow("_noise_suppressor", "INTEGER", true)
            + buildEntryRow("_remove_echo", "INTEGER", true)
            + buildEntryRow("_gain", "REAL", true)
            + buildEntryRow("_silence", "INTEGER", true)
            + buildEntryRow("_selected", "INTEGER", false)
            + ")";

    public ProfileContract(SQLiteDatabase mDatabase) {
        this.db = mDatabase;
    }

    @Override
    public Profile fromCursor(Cursor cursor) {
        // Columns are read by position, 0 to 9, in getColumns order.
        Profile mProfile = new Profile();

        mProfile.setId(cursor.getLong(0));
        mProfile.setName(cursor.getString(1));
        mProfile.setRate(cursor.getInt(2));
        mProfile.setChanel(cursor.getInt(3));
        // valueOf needs the stored text to equal an OutputFormat constant name; otherwise it
        // throws IllegalArgumentException, which BaseContract.query logs, ending the list at that
        // row.
        mProfile.setFormat(OutputFormat.valueOf(cursor.getString(4)));
        // Booleans live in INTEGER columns, so only the value 1 reads back as true.
        mProfile.setNoiseSuppressor(cursor.getInt(5) == 1);
        mProfile.setRemoveEcho(cursor.getInt(6) == 1);
        mProfile.setGain(cursor.getFloat(7));
        mProfile.setSilence(cursor.getInt(8));
        mProfile.setSelected(cursor.getInt(9) == 1);

        return mProfile;
    }

    @Override
    public String[] getColumns() {
        return new String[]{
                _ID,
                "_name",
                "_rate",
                "_channel",
                "_format",
                "_noise_suppressor",
                "_remove_echo",
                "_gain",
                "_silence",
                "_selected"
        };
    }

    @Override
    public String getTableName() {
        return "ProfileContract";
    }

    @Override
    public ContentValues getValues(BaseModel baseModel) {
        return getValues((Profile)baseModel);
    }

    public ContentValues getValues(Profile mProfile) {
        ContentValues values = new ContentValues();

        values.put("_name", mProfile.getName());
        values.put("_rate", mProfile.getRate());
        values.put("_channel", mProfile.getChanel());
        // The format is stored as its toString text, which fromCursor parses back with valueOf.
        values.put("_format", mProfile.getFormat().toString());
        // Boolean values written to INTEGER columns are kept by SQLite as 1 or 0, matching the ==
        // 1 checks in fromCursor.
        values.put("_noise_suppressor", mProfile.isNoiseSuppressor());
        values.put("_remove_echo", mProfile.isRemoveEcho());
        values.put("_gain", mProfile.getGain());
        values.put("_silence", mProfile.getSilence());
        values.put("_selected", mProfile.isSelected());

        return values;
    }
}
