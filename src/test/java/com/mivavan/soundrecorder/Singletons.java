package com.mivavan.soundrecorder;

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
        for (String holder : HOLDERS) {
            Field field = Class.forName("com.mivavan.soundrecorder." + holder).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
