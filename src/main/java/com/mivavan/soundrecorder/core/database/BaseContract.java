/*
 * Holds the shared create, read, update and delete code for one table. A subclass sets db and
 * supplies the table name, column list, row-to-model conversion and model-to-values conversion,
 * and the methods here build SQLite calls from them. Update and delete find rows by the _id
 * column.
 */
package com.mivavan.soundrecorder.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.mivavan.soundrecorder.core.model.BaseModel;
import com.mivavan.soundrecorder.util.LogUtil;

import java.util.ArrayList;

public abstract class BaseContract<T extends BaseModel> implements BaseColumns {
    protected SQLiteDatabase db;

    /**
     * For example, buildEntryRow("_name", "TEXT", true) gives "_name TEXT, ". Pass false for the
     * final column.
     */
    protected static String buildEntryRow(String name, String type, boolean appendComma) {
        return String.format("%s %s", name, type) + (appendComma ? ", " : "");
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has that id.
     */
    public int delete(long id) {
        String format = String.format("%s = ?", "_id");
        String[] whereArgs = {String.valueOf(id)};
        return db.delete(getTableName(), format, whereArgs);
    }

    protected abstract T fromCursor(Cursor cursor);

    /**
     * Queries with getColumns as the projection and turns each row into a model through
     * fromCursor. Any exception is logged, and the rows gathered so far are returned, so callers
     * get an empty or partial list instead of an error. The finally block closes the cursor on
     * both paths.
     */
    protected ArrayList<T> query(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        ArrayList<T> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(getTableName(), getColumns(), selection, selectionArgs, groupBy, having, orderBy);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        arrayList.add(fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            LogUtil.e("Error when query %s", e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return arrayList;
    }

    /**
     * Writes every value from getValues onto the row whose _id equals model.getId(), and returns
     * how many rows changed.
     */
    public int update(T model) {
        String format = String.format("%s = ?", "_id");
        String[] whereArgs = {String.valueOf(model.getId())};
        return db.update(getTableName(), getValues(model), format, whereArgs);
    }

    public ArrayList<T> getAll() {
        return query(null, null, null, null, null);
    }

    protected abstract String[] getColumns();

    protected abstract String getTableName();

    protected abstract ContentValues getValues(T model);

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails.
     */
    public long insert(T model) {
        return db.insert(getTableName(), null, getValues(model));
    }
}
