/*
 * Tests the phone's recorder against a simulated watch over the Wearable data layer. Setup boots
 * the simulated device with a 30-second tone as the microphone and connects a client that plays
 * the watch. The test puts items under /mobile as watch commands and under /transfer as recordings
 * sent from the watch. It then waits until the recorder's state and the record folder catch up.
 * Meanwhile, a listener on the same client collects each /wear item the phone puts, as one line of
 * text, so the order of the phone's state changes can be compared.
 */
package com.mivavan.soundrecorder.core.recorder;

import static com.mivavan.soundrecorder.host.Device.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.Singletons;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.host.Device;
import com.mivavan.soundrecorder.ui.MainActivity;
import com.mivavan.soundrecorder.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's side of the link with the watch, through the Wearable data layer as Play services
 * hands items on to the phone's RecorderWearListener. The test is the watch: it puts what the
 * watch's phone-control page and its TransferService put, and reads what the phone puts under /wear.
 */
@RunWith(RobolectricTestRunner.class)
public class WearLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Recorder recorder;
    private GoogleApiClient watch;
    /** The phone's states under /wear: action, file name and time. */
    private final List<String> states = new ArrayList<>();
    /**
     * Ignores every path but /wear. Each item becomes "action name time", with the ACTION_RECORD_
     * prefix cut, so ACTION_RECORD_PAUSE reads as PAUSE.
     */
    private final DataApi.DataListener stateListener = new DataApi.DataListener() {
        @Override
        public void onDataChanged(DataEventBuffer events) {
            for (DataEvent event : events) {
                if (event.getDataItem().getUri().getPath().equals("/wear")) {
                    DataMap state = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                    states.add(state.getString("com.hootapps.recordr.RECORD_ACTION").replace("ACTION_RECORD_", "") + " "
                            + state.getString("com.hootapps.recordr.RECORD_FILE_NAME") + " "
                            + state.toBundle().getLong("com.hootapps.recordr.RECORD_TIME"));
                }
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // Boots the device before the recorder is fetched, so the recorder's microphone plays this
        // 16 kHz tone at amplitude 10000.
        Device.boot(Device.tone(16000, 30, 10000));
        // Both permissions are granted up front, so no permission request gets in the way of
        // recording and saving.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        recorder = PhoneRecorder.getInstance(app);
        watch = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        watch.connect();
        // The listener sits on the watch's own client, so it hears what the phone puts and also
        // the test's own puts, which the path check filters out.
        Wearable.DataApi.addListener(watch, stateListener);
    }

    @After
    public void tearDown() {
        // Unregisters this test's listener from the data layer, so it stops adding to this
        // instance's list.
        Wearable.DataApi.removeListener(watch, stateListener);
    }

    /** What the watch's phone-control page puts for a tap (MainActivity.pushAction). */
    private void command(String action) throws InterruptedException {
        PutDataMapRequest request = PutDataMapRequest.create("/mobile");
        request.getDataMap().putString("com.hootapps.recordr.TYPE", "com.hootapps.recordr.RECORD");
        request.getDataMap().putString("com.hootapps.recordr.RECORD_ACTION", action);
        // A fresh nanoTime makes each request's data differ. Without it, the data layer reports no
        // change when the same action is sent twice.
        request.getDataMap().putString("ts", String.valueOf(System.nanoTime()));
        // Urgent requests are delivered at once rather than batched; the 300 ms run after the put
        // lets the phone act on the command.
        Wearable.DataApi.putDataItem(watch, request.asPutDataRequest().setUrgent());
        Device.run(300);
    }

    /** What the watch's TransferService puts to send a recording by that name. */
    private void send(File recording, String name) throws Exception {
        PutDataMapRequest request = PutDataMapRequest.create("/transfer");
        // The recording travels as an asset read from the file. The phone stores it under the name
        // put beside it.
        request.getDataMap().putAsset("asset", Asset.createFromFd(ParcelFileDescriptor.open(recording, ParcelFileDescriptor.MODE_READ_ONLY)));
        request.getDataMap().putString("EXTRA_FILE_PATH", name);
        Wearable.DataApi.putDataItem(watch, request.asPutDataRequest());
        Device.run(500);
    }



    private File[] recordings() {
        // Counts only visible regular files, so hidden entries and subfolders never count as
        // recordings.
        return FileUtil.getRecordFolder(app).listFiles(file -> file.isFile() && !file.isHidden());
    }

    @Test
    public void theWatchsRecordPauseAndSaveMakeARecordingOnThePhone() throws Exception {
        Device.launch(new Intent(app, MainActivity.class), -1);
        // Waits for the demo state, which follows the screen's launch, so the first command finds
        // the recorder ready.
        await(() -> recorder.isDemo());
        command("ACTION_RECORD_APPLY");
        // Demands bytes in the output file, not just the applying state, so the recording has
        // really begun before the extra second runs.
        await(() -> recorder.isApplying() && new File(recorder.getOutputFile()).length() > 0);
        Device.run(1000);
        command("ACTION_RECORD_PAUSE");
        await(() -> recorder.isPaused());
        command("ACTION_RECORD_SAVE");
        await(() -> recordings().length == 1 && recorder.isIdleOrDemo());
        assertEquals(recordings()[0].getPath(), AudioManager.getInstance(app).get(0).getPath());
        assertTrue(recordings()[0].length() > 16000);
    }

    @Test
    public void thePhonesStateGoesUnderWearOnEachChangeAndWhenTheWatchAsks() throws Exception {
        Activity screen = Device.launch(new Intent(app, MainActivity.class), -1);
        await(() -> recorder.isDemo());
        screen.findViewById(R.id.pause_record_btn).performClick();
        // At least two seconds recorded, so the state the watch asks for next carries a nonzero
        // time.
        await(() -> recorder.isApplying() && recorder.getRecordedTime() >= 2);
        // the watch's page, opened now, asks for the state: it comes again, with the time gone on
        command("ACTION_UPDATE_STATE");
        screen.findViewById(R.id.pause_record_btn).performClick();
        await(() -> recorder.isPaused());
        long paused = recorder.getRecordedTime();
        screen.findViewById(R.id.save_btn).performClick();
        // Five states are expected: START at launch, APPLY at the tap, APPLY again when the watch
        // asks, PAUSE and START after saving.
        await(() -> recordings().length == 1 && recorder.isDemo() && states.size() >= 5);

        String name = recordings()[0].getName().replaceFirst("\\.[^.]*$", "");
        // The asked-for state's time depends on timing, so it is only matched as a positive number
        // and then removed before the exact comparison.
        assertTrue(states.get(2), states.get(2).matches("APPLY " + name + " [1-9][0-9]*"));
        states.remove(2);
        assertEquals("[START  0, APPLY " + name + " 0, PAUSE " + name + " " + paused + ", START  0]", states.toString());
    }

    @Test
    public void aRecordingSentFromTheWatchIsStoredAndListedUnlessItsNameLeavesTheFolder() throws Exception {
        // A one-second tone at 16 kHz, 44 + 32000 bytes. The microphone keeps the tone it loaded
        // at setup.
        File wav = Device.tone(16000, 1, 8000);
        send(wav, "Watch 1.wav");
        File stored = new File(FileUtil.getRecordFolder(app), "Watch 1.wav");
        await(() -> AudioManager.getInstance(app).list().size() == 1);
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(stored.toPath()));
        assertEquals(stored.getPath(), AudioManager.getInstance(app).get(0).getPath());

        send(wav, "../Watch 2.wav");
        // The sent name resolves to the record folder's parent. There is nothing to await, so the
        // device just runs a second before checking that nothing landed there.
        Device.run(1000);
        assertFalse(new File(FileUtil.getRecordFolder(app).getParentFile(), "Watch 2.wav").exists());
        assertEquals(1, AudioManager.getInstance(app).list().size());
    }
}
