package com.mivavan.soundrecorder.core.recorder;

import static com.mivavan.soundrecorder.host.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.Singletons;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.host.Device;
import com.mivavan.soundrecorder.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The saves that the phone and the recorder itself ask for, beside the user's. */
@RunWith(RobolectricTestRunner.class)
public class AutoSaveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Device.boot(Device.tone(16000, 30, 10000));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        recorder = PhoneRecorder.getInstance(app);
    }


    /** Opens the main screen and records until audio is written. */
    private void record() throws InterruptedException {
        MainActivity activity = (MainActivity) Device.launch(new Intent(app, MainActivity.class), -1);
        await(recorder::isDemo);
        activity.findViewById(R.id.pause_record_btn).performClick();
        await(() -> recorder.isApplying() && new File(recorder.getOutputFile()).length() > 0);
    }

    @Test
    public void aRecordingStartedOnALowBatteryIsSavedAtTwoPercentAndTheScreenTellsOnce() throws Exception {
        // the battery was already low (its one BATTERY_LOW sent) before the recording started
        Device.battery(10);
        record();
        Device.battery(2);
        await(() -> AudioManager.getInstance(app).list().size() == 1 && recorder.isIdleOrDemo());

        // the screen tells when it shows again (here after the notification shade), once
        Device.over(() -> { });
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.low_battery_save_message, app.getString(R.string.out_put_file) + "0"),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.dismiss();
        Device.over(() -> { });
        assertSame(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aSaveAskedAgainAfterTheRecordingWasSavedAddsNoRecording() throws Exception {
        record();
        // the size limit and low storage ask on each write until the save has run
        PhoneRecordService.start(app, "ACTION_RECORD_SAVE");
        PhoneRecordService.start(app, "ACTION_RECORD_SAVE");
        await(() -> AudioManager.getInstance(app).list().size() == 1 && recorder.isIdleOrDemo());
        Device.run(1000);
        assertEquals(1, AudioManager.getInstance(app).list().size());
        assertTrue(new File(AudioManager.getInstance(app).get(0).getPath()).exists());
    }
}
