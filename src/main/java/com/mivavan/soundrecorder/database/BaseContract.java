/*
 * Generic data access for one SQLite table: subclasses supply the table name, the projection, the
 * row-to-model and model-to-values mappings, and this class runs the database calls with them. The
 * db field must be set by the subclass constructor before any method is called.
 */
package com.mivavan.soundrecorder.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.mivavan.soundrecorder.model.BaseModel;
import com.mivavan.soundrecorder.util.LogUtil;

import java.util.ArrayList;

public abstract class BaseContract  implements BaseColumns {
    protected SQLiteDatabase db;

    /**
     * Builds one column definition, e.g. ("_name", "TEXT", true) gives "_name TEXT, ".
     */
    protected static String buildEntryRow(String row, String type , boolean hasComma) {
        return String.format("%s %s", row, type) + (hasComma ? ", " : "");
    }

    public int delete(long id) {
        String where = String.format("%s = ?", _ID);
        String[] params = new String[] {String.valueOf(id)};

        // Returns the number of rows removed, 0 when no row has that id.
        return db.delete(getTableName(), where, params);
    }

    public abstract BaseModel fromCursor(Cursor cursor);

    public ArrayList getAll() {
        return query(null, null, null, null, null);
    }

    public abstract String[] getColumns();

    public abstract String getTableName();

    public abstract ContentValues getValues(BaseModel baseModel);

    public long insert(BaseModel mBaseModel) {
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        return this.db.insert(getTableName(), null, getValues(mBaseModel));
    }

    public ArrayList query(String whereClause, String[] selectionArgs, String groupBy, String having, String orderBy) {
        ArrayList<BaseModel> arrayList = new ArrayList();
        // With a null orderBy the rows come in whatever order SQLite returns them; an empty result
        // gives an empty list.
        Cursor cursor = this.db.query(getTableName(), getColumns(), whereClause, selectionArgs, groupBy, having, orderBy);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    arrayList.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any exception while mapping rows is only logged, so the caller gets the rows read
            // before the failure.
            LogUtil.e("Error when query %s", e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return arrayList;
    }

    public int update(BaseModel mBaseModel) {
        String where = String.format("%s = ?", _ID);
        String[] params = new String[] {String.valueOf(mBaseModel.getId())};

        // Matches the row by the model's id and returns how many rows changed.
        return db.update(getTableName(), getValues(mBaseModel), where, params);
    }
}
