/*
 * Drives the watch's own recorder through its screens, with a generated tone as the microphone's
 * input, and checks the saved WAV files, the list, a recording's detail screen, sending to the
 * phone and the two watch-face complications. setUp resets the singletons, boots the watch with
 * the tone, launches from the launcher, takes the WearRecorder singleton and swipes once to the
 * recording page (audioFragment), which tap and page always address. clock moves the main looper's
 * fake clock for layout and countdowns, while recording lengths are checked against wall-clock
 * time measured around Device.run and await. recordings() lists the .wav files in the record
 * folder, so it counts saved files and not list rows.
 */
package com.mivavan.soundrecorder;

import static com.mivavan.soundrecorder.host.Device.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.core.database.DbHelper;
import com.mivavan.soundrecorder.core.model.Audio;
import com.mivavan.soundrecorder.core.playback.Playback;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.core.recorder.WearRecorder;
import com.mivavan.soundrecorder.host.Device;
import com.mivavan.soundrecorder.host.WatchRunner;
import com.mivavan.soundrecorder.host.WearStart;
import com.mivavan.soundrecorder.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The watch's own recorder, from the watch's launcher: its recording page, its list, a recording's
 * detail and the two complications of the watch face. The microphone plays a tone.
 */
@RunWith(WatchRunner.class)
@Config(qualifiers = WearStart.ROUND_WATCH)
public class WatchRecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Its status getters (isApplying, isPaused, isIdle) let the tests wait for the recording
     * thread's state instead of for fixed times.
     */
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        WearStart.boot(Device.tone(44100, 30, 8000));
        main = (MainActivity) Device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        // Lets the launched screen lay out before the recorder is taken and the pager is swiped.
        clock(100);
        recorder = WearRecorder.getInstance(app);
        // the watch's recording page
        WearStart.swipe("left");
        clock(100);
    }

    @Test
    public void recordingPageRecordsPausesResumesAndSavesOneWav() throws Exception {
        tap(R.id.record_btn);
        await(recorder::isApplying);
        // Timing starts only once the recorder reports applying, so the time the recording takes
        // to start is not counted.
        long start = System.currentTimeMillis();
        Device.run(1500);
        assertEquals("Recording", page(R.id.state));
        // Waits until the time label has moved off its start value.
        await(() -> !page(R.id.time).equals("0:00"));

        tap(R.id.record_btn);
        await(() -> page(R.id.state).equals("Paused"));
        // recorded holds only time spent recording, from applying to the pause, so the 2 s pause
        // that follows is left out.
        long recorded = System.currentTimeMillis() - start;
        String time = page(R.id.time);
        Device.run(2000);
        // During the pause the shown time must not change.
        assertEquals(time, page(R.id.time));

        tap(R.id.record_btn);
        await(recorder::isApplying);
        start = System.currentTimeMillis();
        Device.run(1500);
        tap(R.id.done_btn);
        // Both one .wav file and the Ready label are awaited, so the save has finished and the
        // page has reset.
        await(() -> recordings().length == 1 && page(R.id.state).equals("Ready"));
        // recorded now sums both recorded parts.
        recorded += System.currentTimeMillis() - start;
        // a save releases the microphone
        await(recorder::isIdle);
        assertEquals("0:00", page(R.id.time));
        // both parts and not the pause: 16-bit mono at 44100 Hz after the 44-byte header
        long millis = (recordings()[0].length() - 44) * 1000 / 88200;
        // Worked example: a 264644-byte file holds (264644 - 44) * 1000 / 88200 = 3000 ms. The
        // file may be at most 500 ms shorter and less than 1000 ms longer than the measured time.
        assertTrue(millis + " ms of " + recorded, millis > recorded - 500 && millis < recorded + 1000);
    }

    @Test
    public void listOpensTheDetailThatPlaysAndDeletesAfterItsCountdownUnlessTappedAgain() throws Exception {
        File recording = record(1500);
        // From the recording page, a second left swipe reaches the list.
        WearStart.swipe("left");
        clock(100);
        ListView list = main.listFragment.getListView();
        // The list's first row shows the file's name.
        assertEquals(recording.getName(), ((TextView) list.getChildAt(0)).getText().toString());

        Activity detail = open(list);
        // An Audio built from the same file gives the expected date text for the detail's created
        // field.
        Audio audio = new Audio(app, recording);
        assertEquals(recording.getName(), text(detail, R.id.name));
        assertEquals(audio.getLastModified(app).toString(), text(detail, R.id.createdDate));
        // the whole seconds recorded: 16-bit mono at 44100 Hz after the 44-byte header
        assertEquals("0:0" + (recording.length() - 44) / 88200, text(detail, R.id.lenth));
        // Playing from the detail closes it and returns to the main screen, while the Playback
        // singleton plays this file's path.
        detail.findViewById(R.id.action_play).performClick();
        Device.run();
        assertSame(main, Device.top());
        Playback playback = Playback.getInstance(app);
        await(playback::isPlaying);
        assertEquals(recording.getPath(), playback.getFilePath());

        detail = open(list);
        // The first delete tap starts a countdown; after 1000 ms of looper time it is still
        // running.
        detail.findViewById(R.id.action_delete).performClick();
        clock(1000);
        // a tap during the countdown keeps the recording
        detail.findViewById(R.id.action_delete).performClick();
        // Three more seconds pass with no effect: the detail stays on top and the file is kept, so
        // the second tap cancelled the countdown.
        clock(3000);
        assertSame(detail, Device.top());
        assertTrue(recording.exists());
        detail.findViewById(R.id.action_delete).performClick();
        // A third tap starts the countdown again and 2100 ms lets it run out: the detail closes,
        // the file is gone and the list is empty.
        clock(2100);
        assertSame(main, Device.top());
        assertTrue(!recording.exists());
        assertEquals(0, list.getCount());
    }

    @Test
    public void sendToPhonePutsTheRecordingAsAnAssetUnderTransfer() throws Exception {
        File recording = record(1000);
        WearStart.swipe("left");
        clock(100);
        open(main.listFragment.getListView()).findViewById(R.id.action_tophone).performClick();
        // WearStart.toPhone collects the items the watch put for the phone; the test waits for one
        // under /transfer.
        await(() -> WearStart.toPhone.stream().anyMatch(item -> item.getUri().getPath().equals("/transfer")));
        DataMap sent = WearStart.toPhone.stream().filter(item -> item.getUri().getPath().equals("/transfer"))
                .map(item -> DataMapItem.fromDataItem(item).getDataMap()).findFirst().get();
        // The item names the file by its name alone, under EXTRA_FILE_PATH.
        assertEquals(recording.getName(), sent.getString("EXTRA_FILE_PATH"));
        Asset asset = sent.getAsset("asset");
        // The asset's bytes, read back through the data layer, must equal the recording's bytes.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Wearable.DataApi.getFdForAsset(null, asset).await().getInputStream().readAllBytes());
        // After a transfer succeeds, the database's audio table ends empty; the next test checks
        // that a failed one keeps its row.
        await(() -> DbHelper.get().audioContract.getAll().isEmpty());
    }

    @Test
    public void aRecordingThatTheDataLayerFailsToTakeStaysPending() throws Exception {
        File recording = record(1000);
        WearStart.swipe("left");
        clock(100);
        // the watch's data-layer storage fails: its node folder is a plain file
        File node = new File(System.getProperty("stubs.google.wearable.dir"), "watch");
        // Both steps must succeed, or the watch's storage would not fail and the test would check
        // nothing.
        assertTrue(node.renameTo(new File(node.getPath() + ".old")) && node.createNewFile());
        open(main.listFragment.getListView()).findViewById(R.id.action_tophone).performClick();
        // Waits for the logged put result with status code 8, the failed put.
        await(() -> ShadowLog.getLogsForTag("Recordr").stream().anyMatch(log -> log.msg.startsWith("transfered: Status{statusCode=8}")));
        Device.run(500);
        // The recording's row stays in the database with its full path.
        assertEquals(recording.getPath(), DbHelper.get().audioContract.getAll().get(0).getPath());
    }

    @Test
    public void complicationTapsDriveTheRecorderAndShowItsState() throws Exception {
        WearStart.watchFace();
        // Before any recording, both complications show the microphone icon.
        assertEquals("ic_notification_micro ic_notification_micro", complications());
        // The second complication starts recording, after which the two show pause and done.
        WearStart.tapComplication(2);
        await(recorder::isApplying);
        await(() -> complications().equals("ic_notification_pause ic_notification_done"));
        // The first pauses, and both go back to the microphone icon; tapped again it resumes.
        WearStart.tapComplication(1);
        await(recorder::isPaused);
        await(() -> complications().equals("ic_notification_micro ic_notification_micro"));
        WearStart.tapComplication(1);
        await(recorder::isApplying);
        // The second then saves: one .wav file and an idle recorder.
        WearStart.tapComplication(2);
        await(() -> recordings().length == 1 && recorder.isIdle());
        await(() -> complications().equals("ic_notification_micro ic_notification_micro"));
    }

    /** Records for a while on the recording page and saves. */
    private File record(long millis) throws InterruptedException {
        // Expects an empty list beforehand: it waits for the list to hold exactly one item, then
        // returns the first .wav file, the only one at that point.
        tap(R.id.record_btn);
        await(recorder::isApplying);
        Device.run(millis);
        tap(R.id.done_btn);
        await(() -> main.listFragment.getListAdapter().getCount() == 1);
        return recordings()[0];
    }

    private Activity open(ListView list) {
        // Clicks the first row, then checks that the screen now on top is AudioDetail and returns
        // it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Device.run();
        assertEquals(AudioDetail.class, Device.top().getClass());
        return Device.top();
    }

    /** Time passes on the watch's clock: the screen is laid out, a countdown runs. */
    private static void clock(long millis) {
        // Advances the main looper's fake clock, running tasks due within it, then lets the device
        // run as the other helpers do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Device.run();
    }

    private File[] recordings() {
        // listFiles returns null when the folder does not exist or cannot be read; this returns an
        // empty array instead, so length checks hold before the first save.
        File[] files = FileUtil.getRecordFolder(app).listFiles((folder, name) -> name.endsWith(".wav"));
        return files == null ? new File[0] : files;
    }

    private String complications() {
        // Both icons joined by a space, e.g. "ic_notification_pause ic_notification_done".
        return WearStart.complication(1) + " " + WearStart.complication(2);
    }

    private void tap(int id) {
        // Every tap targets the recording page, and the device runs after it.
        main.audioFragment.getView().findViewById(id).performClick();
        Device.run();
    }

    private String page(int id) {
        return text(main.audioFragment.getView(), id);
    }

    private static String text(Object screen, int id) {
        // Takes either an Activity or a View; any other object fails the cast.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }


}
