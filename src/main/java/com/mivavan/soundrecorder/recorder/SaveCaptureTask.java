/*
 * Runs after createTempCapture takes a frame. In the background it renders the frame's bar heights
 * and colors to file and appends the path to mTempCapture. Back on the main thread it calls
 * createTempCapture again while frames are still pending, so the queue drains one frame per task.
 */
package com.mivavan.soundrecorder.recorder;

import android.os.AsyncTask;

import java.io.File;
import java.util.List;

class SaveCaptureTask extends AsyncTask<Void, Void, Void> {
    final SoundWave wave;
    final List data;
    final File file;

    SaveCaptureTask(SoundWave soundWave, List list, File f) {
        super();
        wave = soundWave;
        data = list;
        file = f;
    }

    @Override
    protected Void doInBackground(Void... params) {
        wave.createCapture((int[])data.get(0), (int[])data.get(1), file);
        wave.mTempCapture.add(file.getAbsolutePath());

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!wave.mPendingData.isEmpty()) {
            wave.createTempCapture();
        }
    }
}
