package com.mivavan.soundrecorder;

import com.mivavan.soundrecorder.core.recorder.Recorder;

import java.lang.reflect.Field;

/**
 * Robolectric builds a new App for each test but keeps the classes loaded: the project's lazily
 * built singletons are cleared so that each test starts as a new process does.
 */
public class Singletons {
    private static final String[] HOLDERS = {
            "core.model.AudioManager", "core.model.ProfileManager", "core.encoder.EncoderConfig",
            "core.encoder.mp4.MuxerWrapper", "core.playback.Playback", "core.recorder.Recorder",
            "core.recorder.PhoneSoundWave", "cloud.googleDrive.GoogleDrive"};

    public static void reset() throws Exception {
        // the last test's recording threads end, as its process would: they see their recorder idle
        Field recorder = Recorder.class.getDeclaredField("instance");
        Field status = Recorder.class.getDeclaredField("mStatus");
        recorder.setAccessible(true);
        status.setAccessible(true);
        if (recorder.get(null) != null) {
            status.set(recorder.get(null), Recorder.Status.STATUS_IDLE);
        }
        for (String holder : HOLDERS) {
            Field field = Class.forName("com.mivavan.soundrecorder." + holder).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
