/*
 * Maps Profile objects to the ProfileContract table and holds that table's schema migration.
 * onUpgrade first adds the columns introduced in versions 2 and 4, then fills them in for existing
 * rows. The fill step reads and writes every current column, so it can only work once all the
 * columns exist. getAll returns rows in id order, and getRecent returns them by last access time.
 */
package com.mivavan.soundrecorder.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;

import com.mivavan.soundrecorder.core.encoder.EncoderFactory;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;
import com.mivavan.soundrecorder.core.model.Profile;
import com.mivavan.soundrecorder.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class ProfileContract extends BaseContract<Profile> {
    /**
     * The full current schema, used on a fresh install. Upgraded databases get the newer columns
     * through ALTER, which appends them at the end, so their physical order differs. Reads stay
     * correct because they use getColumns' explicit order.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ProfileContract (" +
            buildEntryRow(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT", true) +
            buildEntryRow("_name", "TEXT", true) +
            buildEntryRow("_rate", "INTEGER", true) +
            buildEntryRow("_bitrate", "INTEGER", true) +
            buildEntryRow("_channel", "INTEGER", true) +
            buildEntryRow("_format", "TEXT", true) +
            buildEntryRow("_noise_suppressor", "INTEGER", true) +
            buildEntryRow("_remove_echo", "INTEGER", true) +
            buildEntryRow("_gain", "REAL", true) +
            buildEntryRow("_silence", "INTEGER", true) +
            buildEntryRow("_selected", "INTEGER", true) +
            buildEntryRow("_audio_source", "INTEGER", true) +
            buildEntryRow("_last_access", "INTEGER", false) +
            ")";

    public ProfileContract(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Adds _bitrate and _audio_source. Existing rows hold NULL there until
     * insertDataAfterUpgradeToV2 fills them.
     */
    private void updateToV2() {
        LogUtil.e("Update database to V2");
        String format = String.format("ALTER TABLE %s ADD COLUMN %s %s", "ProfileContract", "_bitrate", "INTEGER");
        this.db.execSQL(format);
        format = String.format("ALTER TABLE %s ADD COLUMN %s %s", "ProfileContract", "_audio_source", "INTEGER");
        this.db.execSQL(format);
    }


    /**
     * Gives each existing profile the default bit rate for its format and the platform DEFAULT
     * audio source, then writes the whole row back through update.
     */
    private void insertDataAfterUpgradeToV2() {
        ArrayList<Profile> all = getAll();
        Iterator<Profile> it = all.iterator();
        while (it.hasNext()) {
            Profile profile = it.next();
            profile.bitrate = EncoderFactory.getDefaultBitRate(profile.getFormat());
            profile.audioSource = MediaRecorder.AudioSource.DEFAULT;
            update(profile);
        }
    }

    /**
     * Stamps every existing profile with the current time, so _last_access holds a value for
     * getRecent to sort by.
     */
    private void insertDataAfterUpgradeToV4() {
        ArrayList<Profile> all = getAll();
        Iterator<Profile> it = all.iterator();
        while (it.hasNext()) {
            Profile next = it.next();
            next.lastAccess = System.currentTimeMillis();
            update(next);
        }
    }

    /**
     * Example: oldVersion 1 runs both ALTER steps and then both backfills, while oldVersion 3 runs
     * only the version 4 column add and its backfill. PhoneSqlOpenHelper calls this only when
     * oldVersion is below 4.
     */
    public void onUpgrade(int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            updateToV2();
        }
        if (oldVersion < 4) {
            updateToV4();
        }
        // The backfills come after all ALTER steps because getAll selects _last_access and update
        // writes it through getValues. Run earlier, query would log an error and return an empty
        // list, and no row would be filled.
        if (oldVersion < 2) {
            insertDataAfterUpgradeToV2();
        }
        if (oldVersion < 4) {
            insertDataAfterUpgradeToV4();
        }
    }

    /**
     * Adds _last_access; rows hold NULL there until insertDataAfterUpgradeToV4 runs.
     */
    private void updateToV4() {
        LogUtil.e("Update database to V4");
        String format = String.format("ALTER TABLE %s ADD COLUMN %s %s", "ProfileContract", "_last_access", "INTEGER");
        this.db.execSQL(format);
    }

    @Override
    public String getTableName() {
        return "ProfileContract";
    }

    @Override
    public String[] getColumns() {
        // This order sets the indexes fromCursor reads: 0 for _id through 12 for _last_access.
        return new String[]{_ID, "_name", "_rate", "_bitrate", "_channel", "_format", "_noise_suppressor", "_remove_echo", "_gain", "_silence", "_selected", "_audio_source", "_last_access"};
    }

    /**
     * If the stored format text is not an OutputFormat constant name, valueOf throws. Inside
     * query, that exception is caught and logged, and the returned list stops at the rows read
     * before it.
     */
    @Override
    public Profile fromCursor(Cursor cursor) {
        Profile profile = new Profile();
        profile.id = cursor.getLong(0);
        profile.name = cursor.getString(1);
        profile.rate = cursor.getInt(2);
        profile.bitrate = cursor.getInt(3);
        profile.channel = cursor.getInt(4);
        profile.setFormat(OutputFormat.valueOf(cursor.getString(5)));
        // removeEcho starts true and is cleared unless column 7 holds exactly 1, the same test
        // used for noiseSuppressor.
        boolean removeEcho = true;
        profile.noiseSuppressor = cursor.getInt(6) == 1;
        if (cursor.getInt(7) != 1) {
            removeEcho = false;
        }
        profile.removeEcho = removeEcho;
        profile.gain = cursor.getFloat(8);
        profile.silence = cursor.getInt(9);
        profile.isSelected = cursor.getInt(10) == 1;
        profile.audioSource = cursor.getInt(11);
        profile.lastAccess = cursor.getLong(12);
        return profile;
    }

    @Override
    public ContentValues getValues(Profile profile) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_name", profile.name);
        contentValues.put("_rate", profile.rate);
        contentValues.put("_bitrate", profile.bitrate);
        contentValues.put("_channel", profile.channel);
        // Stored by enum name so that fromCursor can restore it with valueOf.
        contentValues.put("_format", profile.getFormat().toString());
        // Boolean values are stored as integer 1 or 0, which fromCursor compares against 1.
        contentValues.put("_noise_suppressor", profile.noiseSuppressor);
        contentValues.put("_remove_echo", profile.removeEcho);
        contentValues.put("_gain", profile.gain);
        contentValues.put("_silence", profile.silence);
        contentValues.put("_selected", profile.isSelected);
        contentValues.put("_audio_source", profile.audioSource);
        contentValues.put("_last_access", profile.lastAccess);
        return contentValues;
    }

    /**
     * Overrides the unordered base version, so the backfills and other callers see profiles in
     * ascending id order.
     */
    @Override
    public ArrayList<Profile> getAll() {
        return query(null, null, null, null, "_id ASC");
    }

    /**
     * Most recently accessed first. SQLite sorts NULL as the smallest value, so rows with no
     * _last_access come last.
     */
    public ArrayList<Profile> getRecent() {
        return query(null, null, null, null, "_last_access DESC");
    }
}
