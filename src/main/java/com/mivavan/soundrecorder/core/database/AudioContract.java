/*
 * Maps Audio objects to rows of the AudioContract table and back. It supplies the table name,
 * column list and value conversion that BaseContract's shared query, insert, update and delete
 * code needs. SQLOpenHelper.onCreate runs the create statement defined here.
 */
package com.mivavan.soundrecorder.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivavan.soundrecorder.core.model.Audio;

import java.util.ArrayList;

public class AudioContract extends BaseContract<Audio> {
    /**
     * Builds "CREATE TABLE IF NOT EXISTS AudioContract(_id INTEGER PRIMARY KEY AUTOINCREMENT,
     * _name TEXT, ..., _last_modified INTEGER)". Only the last row passes false, so no comma comes
     * before the closing parenthesis.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS AudioContract(" +
            buildEntryRow(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT", true) +
            buildEntryRow("_name", "TEXT", true) +
            buildEntryRow("_path", "TEXT", true) +
            buildEntryRow("_duration", "INTEGER", true) +
            buildEntryRow("_size", "INTEGER", true) +
            buildEntryRow("_last_modified", "INTEGER", false) +
            ")";

    public AudioContract(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public String getTableName() {
        return "AudioContract";
    }

    @Override
    public String[] getColumns() {
        return new String[]{_ID, "_name", "_path", "_duration", "_size", "_last_modified"};
    }

    /**
     * Reads columns by index, so it depends on getColumns order: _id at 0 through _last_modified
     * at 5.
     */
    @Override
    public Audio fromCursor(Cursor cursor) {
        Audio audio = new Audio();
        audio.setId(cursor.getLong(0));
        audio.setName(cursor.getString(1));
        audio.setPath(cursor.getString(2));
        audio.setDuration(cursor.getInt(3));
        audio.setSize(cursor.getInt(4));
        audio.setLastModified(cursor.getLong(5));
        return audio;
    }

    @Override
    public ContentValues getValues(Audio audio) {
        // _id is left out, so SQLite assigns it on insert; update matches the row by id on its
        // own.
        ContentValues contentValues = new ContentValues();
        contentValues.put("_name", audio.getName());
        contentValues.put("_path", audio.getPath());
        contentValues.put("_duration", audio.getDuration());
        contentValues.put("_size", audio.getSize());
        contentValues.put("_last_modified", audio.getLastModified());
        return contentValues;
    }

    /**
     * Returns the first row whose _path equals path, or null when none matches. A failed query is
     * logged and yields an empty list, so a database error also returns null here.
     */
    public Audio getByPath(String path) {
        String format = String.format("%s = ?", "_path");
        ArrayList<Audio> query = query(format, new String[]{path}, null, null, null);
        if (query.isEmpty()) {
            return null;
        }
        return query.get(0);
    }

    public long insert(Audio audio) {
        return super.insert(audio);
    }
}
