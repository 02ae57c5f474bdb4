/*
 * Adds a profile contract to the shared helper. The database is opened through PhoneSqlOpenHelper,
 * so the profile table gets created and upgraded.
 */
package com.mivavan.soundrecorder.core.database;

import android.content.Context;

public class PhoneDbHelper extends DbHelper {
    public ProfileContract profileContract;

    public PhoneDbHelper(Context context) {
        super(context, new PhoneSqlOpenHelper(context));
        profileContract = new ProfileContract(mDatabase);
    }

    /**
     * Unlike DbHelper.get, this also throws when init was given a helper that is not a
     * PhoneDbHelper.
     */
    public static PhoneDbHelper get() {
        DbHelper dbHelper = instance;
        if (dbHelper == null || !(dbHelper instanceof PhoneDbHelper)) {
            throw new UnsupportedOperationException("You must call init with PhoneDbHelper first");
        }
        return (PhoneDbHelper) instance;
    }
}
