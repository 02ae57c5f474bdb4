package com.mivavan.soundrecorder;

import android.app.Application;

import com.mivavan.soundrecorder.core.encoder.OutputFormat;
import com.mivavan.soundrecorder.core.encoder.EncoderFactory;
import com.mivavan.soundrecorder.core.encoder.WaveEncoder;
import com.mivavan.soundrecorder.core.database.WearDbHelper;
import com.mivavan.soundrecorder.core.database.DbHelper;
import com.mivavan.soundrecorder.core.recorder.PhoneSoundWave;
import com.mivavan.soundrecorder.util.Environment;
import com.mivavan.soundrecorder.util.FabricHelper;

public class Wear extends Application {
    /**
     * The WAV encoder is registered for OutputFormat.WAV on every process start.
     */
    public static void registerDefaultFormat() {
        // register wav format
        EncoderFactory.registerEncoder(OutputFormat.WAV, WaveEncoder.class);
    }

    private void resetSettings() {
        // On each process start the stored active and paused flags are set to false, and
        // the leftover temporary captures are cleared on the app context.
        Settings.setRecordingActive(getApplicationContext(), false);
        Settings.setRecordingPaused(getApplicationContext(), false);
        PhoneSoundWave.clearTempCapture(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Environment.init(getApplicationContext());
        registerDefaultFormat();
        Foreground.init(this);
        FabricHelper.get(getApplicationContext());
        DbHelper.init(new WearDbHelper(getApplicationContext()));
        resetSettings();
    }
}
