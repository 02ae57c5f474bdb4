package com.mivavan.soundrecorder.core.database;

import android.content.Context;

/**
 * The watch's database: its AudioContract table holds the recordings waiting to be sent to the
 * phone (TransferService), as the phone's holds those waiting for the cloud upload.
 */
public class WearDbHelper extends DbHelper {
    public WearDbHelper(Context context) {
        super(context, new SQLOpenHelper(context));
    }
}
