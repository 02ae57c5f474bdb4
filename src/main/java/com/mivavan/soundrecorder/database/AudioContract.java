/*
 * Maps Audio recordings to rows of the AudioContract SQLite table and back, leaving the query,
 * insert, update and delete calls to BaseContract. The columns in SQL_CREATE_TABLE, the getColumns
 * projection, the positional reads in fromCursor and the keys in getValues must keep the same
 * names and order, because query projects getColumns and fromCursor reads by index.
 */
package com.mivavan.soundrecorder.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivavan.soundrecorder.model.Audio;
import com.mivavan.soundrecorder.model.BaseModel;

import java.util.ArrayList;

public class AudioContract extends BaseContract {
    /**
     * Each buildEntryRow call with true appends a trailing comma; only the last column passes
     * false, so the list closes without a dangling comma.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS AudioContract(" +
            buildEntryRow(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT", true) +
            buildEntryRow("_name", "TEXT", true) +
            buildEntryRow("_path", "TEXT", true) +
            buildEntryRow("_duration", "INTEGER", true) +
            buildEntryRow("_size", "INTEGER", true) +
            buildEntryRow("_last_modified", "INTEGER", false) +
            ")";

    public AudioContract(SQLiteDatabase mDatabase) {
        this.db = mDatabase;
    }

    @Override
    public Audio fromCursor(Cursor cursor) {
        // Indexes 0 to 5 follow the getColumns order, so the cursor must come from a query using
        // that projection.
        Audio audio = new Audio();
        audio.setId(cursor.getLong(0));
        audio.setName(cursor.getString(1));
        audio.setPath(cursor.getString(2));
        audio.setDuration(cursor.getInt(3));
        audio.setSize(cursor.getInt(4));
        audio.setLastModified(cursor.getInt(5));

        return audio;
    }

    public Audio getByPath(String path) {
        // The schema puts no unique constraint on _path, so with several matches the first row the
        // query yields is returned; no match gives null.
        ArrayList<Audio> audios = query(String.format("%s = ?", "_path"), new String[]{path}, null, null, null);
        return audios.isEmpty() ? null : audios.get(0);
    }

    @Override
    public String[] getColumns() {
        return new String[]{_ID, "_name", "_path", "_duration", "_size", "_last_modified"};
    }

    @Override
    public String getTableName() {
        return "AudioContract";
    }

    @Override
    public ContentValues getValues(BaseModel baseModel) {
        return getValues((Audio)baseModel);
    }

    public ContentValues getValues(Audio mBaseModel) {
        // _ID is left out, so insert lets SQLite assign the autoincrement key and update carries
        // the id only in its where clause.
        ContentValues values = new ContentValues();

        values.put("_name", mBaseModel.getName());
        values.put("_path", mBaseModel.getPath());
        values.put("_duration", mBaseModel.getDuration());
        values.put("_size", mBaseModel.getSize());
        values.put("_last_modified", mBaseModel.getLastModified());

        return values;
    }
}
