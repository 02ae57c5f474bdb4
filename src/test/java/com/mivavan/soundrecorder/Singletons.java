package com.mivavan.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivavan.soundrecorder.core.playback.Playback;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.host.Device;

import androidx.core.content.FileProvider;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric builds a new App for each test but keeps the classes loaded: the project's lazily
 * built singletons, the default EventBus and FileProvider's roots are cleared so that each test starts as a new process
 * does (screens of the test before that the host did not open stay subscribed to the old bus); the
 * screens and services of the test before are closed first, and its recording thread ends before
 * its recorder goes, as its process would: it sees its recorder idle; what it still sent to the
 * services is dropped, so no command of the test before reaches the next one's screens. Each
 * test's phone and watch are a new pair: the Wearable data layer's folder (stubs.google.wearable.dir)
 * is a new one of the test's own.
 */
public class Singletons {
    private static final String[] HOLDERS = {
            "core.model.AudioManager", "core.model.ProfileManager", "core.encoder.EncoderConfig",
            "core.encoder.mp4.MuxerWrapper", "core.playback.Playback", "core.recorder.Recorder",
            "core.recorder.PhoneSoundWave", "cloud.googleDrive.GoogleDrive"};

    public static void reset() throws Exception {
        // the recording thread of the test before, taken before its screens close and release it
        Field held = Recorder.class.getDeclaredField("instance");
        Field thread = Recorder.class.getDeclaredField("mRecordThread");
        held.setAccessible(true);
        thread.setAccessible(true);
        Thread recording = held.get(null) == null ? null : (Thread) thread.get(held.get(null));
        Device.shutdown();
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        System.setProperty("stubs.google.wearable.dir", RuntimeEnvironment.getTempDirectory().createIfNotExists("wearable").toString());
        Field[] fields = new Field[HOLDERS.length];
        for (int i = 0; i < HOLDERS.length; i++) {
            fields[i] = Class.forName("com.mivavan.soundrecorder." + HOLDERS[i]).getDeclaredField("instance");
            fields[i].setAccessible(true);
            Object instance = fields[i].get(null);
            if (instance instanceof Recorder) {
                ((Recorder) instance).setStatus(Recorder.Status.STATUS_IDLE);
                if (recording != null) {
                    recording.join(10_000);
                }
            } else if (instance instanceof Playback) {
                ((Playback) instance).release();
            }
        }
        // what its threads posted to the main thread until they ended (a widget update, say) runs on
        // its singletons: run after they are cleared, it would build them again on its old context
        shadowOf(Looper.getMainLooper()).idle();
        for (Field field : fields) {
            field.set(null, null);
        }
        // the commands that the test before still sent end with its process
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            continue;
        }
    }
}
