package com.mivavan.soundrecorder;

import android.app.Application;

import com.mivavan.soundrecorder.core.format.AudioFormat;
import com.mivavan.soundrecorder.core.format.FormatRegistry;
import com.mivavan.soundrecorder.core.format.WavEncoder;
import com.mivavan.soundrecorder.core.locator.AppGraph;
import com.mivavan.soundrecorder.core.locator.ServiceLocator;
import com.mivavan.soundrecorder.util.Environment;
import com.mivavan.soundrecorder.util.ErrorReporter;
import com.mivavan.soundrecorder.util.FileCleaner;
import com.mivavan.soundrecorder.util.ReporterRegistry;

public class Wear extends Application {
    /**
     * The WAV encoder is registered for AudioFormat.WAV on every process start.
     */
    public static void registerDefaultFormat() {
        // register wav format
        FormatRegistry.register(AudioFormat.WAV, WavEncoder.class);
    }

    private void resetSettings() {
        // On each process start the stored active and paused flags are set to false, and
        // FileCleaner runs on the app context.
        SettingsStore.setRecordingActive(getApplicationContext(), false);
        SettingsStore.setRecordingPaused(getApplicationContext(), false);
        FileCleaner.cleanUp(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Environment.init(getApplicationContext());
        registerDefaultFormat();
        AppStarter.start(this);
        ReporterRegistry.register(new ErrorReporter());
        ServiceLocator.install(new AppGraph(getApplicationContext()));
        resetSettings();
    }
}
