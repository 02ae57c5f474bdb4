/*
 * Writes the SoundWave's run positions, frame count, wave flag, graph height, its three data
 * arrays and the temp capture list to the saved-state file on a background thread. The write order
 * must match the read order in restoreSavedState field by field. An existing file is deleted first
 * so no old bytes remain, and an IOException is only logged.
 */
package com.mivavan.soundrecorder.recorder;

import android.os.AsyncTask;

import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class SaveStateTask extends AsyncTask<Void, Void, Void> {
    final SoundWave wave;

    SaveStateTask(SoundWave soundWave) {
        super();
        wave = soundWave;
    }

    @Override
    protected Void doInBackground(Void... params) {
        File out = wave.getSavedFile();
        if (out.exists()) {
            out.delete();
        }

        try {
            out.createNewFile();
            FileOutputStream fos = new FileOutputStream(out);
            DataOutputStream dos = new DataOutputStream(fos);

            dos.writeInt(wave.mRunX);
            dos.writeInt(wave.mRealRunX);
            dos.writeInt(wave.mFrameNumber);
            dos.writeBoolean(wave.runWave);
            dos.writeInt(wave.mGraphInnerHeightOneThird);
            FileUtil.writeArrayInt(dos, wave.mGraphData);
            FileUtil.writeArrayInt(dos, wave.mGraphColor);
            FileUtil.writeArrayFloat(dos, wave.mRealAmplyData);
            // Temp paths go out as one ';'-joined string, which restoreSavedState splits again.
            dos.writeUTF(wave.tempCaptureToString());

            dos.close();
            fos.close();
        } catch (IOException e) {
            LogUtil.e("Error %s", e.getMessage());
        }
        return null;
    }
}
