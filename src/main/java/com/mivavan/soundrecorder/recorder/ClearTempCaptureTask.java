/*
 * Deletes, on a background thread, every file in the graph folder whose name TempCaptureFilter
 * accepts, which covers the Capture_temp_ images. A null listing, as from an unreadable folder, is
 * skipped.
 */
package com.mivavan.soundrecorder.recorder;

import android.os.AsyncTask;

import com.mivavan.soundrecorder.util.FileUtil;

import java.io.File;

class ClearTempCaptureTask extends AsyncTask<Void, Void, Void> {
    final SoundWave wave;

    ClearTempCaptureTask(SoundWave soundWave) {
        super();
        wave = soundWave;
    }

    @Override
    protected Void doInBackground(Void... params) {
        TempCaptureFilter filter = new TempCaptureFilter(this);
        File[] files = FileUtil.getGraphFolder(wave.mContext).listFiles(filter);
        if (files != null && files.length > 0) {
            for (File f : files) {
                f.delete();
            }
        }

        return null;
    }
}
